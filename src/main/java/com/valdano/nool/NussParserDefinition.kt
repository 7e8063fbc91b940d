/*
 * Configures the shared NoolStyleParserDefinition with the NUSS language, file type and element
 * types.
 */
package com.valdano.nool

class NussParserDefinition : NoolStyleParserDefinition(
    language = NussLanguage,
    fileType = NussFileType.INSTANCE,
    fileElementType = NoolStyleElementTypes.NUSS_FILE,
    commentType = NoolStyleElementTypes.NUSS_TEXT
)
