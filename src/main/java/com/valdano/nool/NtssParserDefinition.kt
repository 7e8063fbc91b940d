/*
 * Configures the shared NoolStyleParserDefinition with the NTSS language, file type and element
 * types.
 */
package com.valdano.nool

class NtssParserDefinition : NoolStyleParserDefinition(
    language = NtssLanguage,
    fileType = NtssFileType.INSTANCE,
    fileElementType = NoolStyleElementTypes.NTSS_FILE,
    commentType = NoolStyleElementTypes.NTSS_TEXT
)
