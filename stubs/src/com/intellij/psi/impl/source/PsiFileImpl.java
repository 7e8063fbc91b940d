// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.impl.source;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.templateLanguages.TemplateDataElementType;
import com.intellij.psi.tree.IElementType;

/**
 * A file's PSI: its tree is parsed from the view provider's text by the language's parser definition, and
 * parsed again whenever that text changes. A data-language file of a template parses only the data text.
 */
public abstract class PsiFileImpl extends UserDataHolderBase implements PsiFile {
    private final FileViewProvider viewProvider;
    private final Language language;
    private IElementType contentElementType;
    private CharSequence parsedText;
    private ASTNode tree;

    protected PsiFileImpl(FileViewProvider viewProvider, Language language) {
        this.viewProvider = viewProvider;
        this.language = language;
    }

    public IElementType getContentElementType() { return contentElementType; }

    public void setContentElementType(IElementType type) {
        contentElementType = type;
        tree = null;
    }

    @Override public synchronized ASTNode getNode() {
        CharSequence text = viewProvider.getContents();
        // The text is compared on every call and the whole file is reparsed on any difference, so
        // no commit is needed here; the platform instead keeps the tree until the document is
        // committed, then updates it.
        if (tree == null || !text.toString().contentEquals(parsedText)) {
            ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
            Project project = getProject();
            CharSequence parsed = contentElementType instanceof TemplateDataElementType
                ? ((TemplateDataElementType) contentElementType).dataText(text, project) : text;
            PsiBuilderImpl builder = new PsiBuilderImpl(definition, definition.createLexer(project), parsed, definition::createElement);
            ASTNode root = definition.createParser(project).parse(definition.getFileNodeType(), builder);
            root.setPsi(this);
            parsedText = text.toString();
            tree = root;
        }
        return tree;
    }

    @Override public FileViewProvider getViewProvider() { return viewProvider; }
    @Override public VirtualFile getVirtualFile() { return viewProvider.getVirtualFile(); }
    @Override public String getName() { return getVirtualFile().getName(); }
    @Override public Project getProject() { return viewProvider.getManager().getProject(); }
    @Override public Language getLanguage() { return language; }
    /**
     * Gives null here, unlike the platform, where a file's parent is its containing directory.
     */
    @Override public PsiElement getParent() { return null; }
    @Override public PsiFile getContainingFile() { return this; }
    /**
     * Only the virtual file is checked here, whereas the platform also treats a PsiFile as invalid
     * once its view provider no longer holds it as the file's current PSI.
     */
    @Override public boolean isValid() { return getVirtualFile().isValid(); }
    @Override public TextRange getTextRange() { return getNode().getTextRange(); }
    @Override public int getTextOffset() { return 0; }
    @Override public int getTextLength() { return getNode().getTextLength(); }
    @Override public String getText() { return getNode().getText(); }
    @Override public PsiElement getNextSibling() { return null; }

    @Override public PsiElement getFirstChild() {
        ASTNode first = getNode().getFirstChildNode();
        return first == null ? null : first.getPsi();
    }

    @Override public PsiElement[] getChildren() {
        ASTNode[] nodes = getNode().getChildren();
        PsiElement[] children = new PsiElement[nodes.length];
        for (int i = 0; i < nodes.length; i++) children[i] = nodes[i].getPsi();
        return children;
    }

    @Override public PsiElement findElementAt(int offset) {
        for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (offset >= child.getStartOffset() && offset < child.getTextRange().getEndOffset()) {
                PsiElement psi = child.getPsi();
                PsiElement deeper = psi.findElementAt(offset - child.getStartOffset());
                return deeper == null ? psi : deeper;
            }
        }
        return null;
    }
}
