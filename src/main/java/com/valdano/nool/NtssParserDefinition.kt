/*
 * Configures the shared NoolStyleParserDefinition with the NTSS language, file type and element
 * types.
 */
package com.valdano.nool

class NtssParserDefinition : NoolStyleParserDefinition(
    language = NtssLanguage,
    fileType = NtssFileType.INSTANCE,
    rootElementType = NoolStyleElementTypes.NTSS_FILE,
    rawToken = NoolStyleElementTypes.NTSS_TEXT
)
