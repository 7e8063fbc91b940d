// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.templateLanguages;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;

/**
 * Content type of a data-language tree: the template language's lexer splits the text, its templateText
 * tokens are the data, every other run stays outside. The data text keeps every offset: outer runs become
 * spaces (line breaks kept), so the data tree lines up with the document.
 */
public class TemplateDataElementType extends IElementType {
    private final IElementType templateText;
    private final IElementType outerElement;

    public TemplateDataElementType(String debugName, Language language, IElementType templateText, IElementType outerElement) {
        super(debugName, language);
        this.templateText = templateText;
        this.outerElement = outerElement;
    }

    public IElementType getOuterElementType() { return outerElement; }

    /** The text the data language parses. */
    public CharSequence dataText(CharSequence text, com.intellij.openapi.project.Project project) {
        Lexer lexer = LanguageParserDefinitions.INSTANCE.forLanguage(getLanguage()).createLexer(project);
        StringBuilder data = new StringBuilder(text);
        for (lexer.start(text); lexer.getTokenType() != null; lexer.advance()) {
            if (lexer.getTokenType() == templateText) continue;
            for (int i = lexer.getTokenStart(); i < lexer.getTokenEnd(); i++) {
                if (data.charAt(i) != '\n' && data.charAt(i) != '\r') data.setCharAt(i, ' ');
            }
        }
        return data;
    }
}
