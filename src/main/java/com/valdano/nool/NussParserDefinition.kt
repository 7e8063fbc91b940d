/*
 * Configures the shared NoolStyleParserDefinition with the NUSS language, file type and element
 * types.
 */
package com.valdano.nool

class NussParserDefinition : NoolStyleParserDefinition(
    language = NussLanguage,
    fileType = NussFileType.INSTANCE,
    rootElementType = NoolStyleElementTypes.NUSS_FILE,
    rawToken = NoolStyleElementTypes.NUSS_TEXT
)
