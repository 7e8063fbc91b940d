/*
 * The element type of a Nool template's XML data tree: the TEMPLATE_TEXT runs of the partition
 * lexer are the data, and each template construct between them stands in the data tree as a
 * TEMPLATE_OUTER_ELEMENT.
 */
package com.valdano.nool

import com.intellij.psi.templateLanguages.TemplateDataElementType

class NoolTemplateDataElementType : TemplateDataElementType(
    "NOOL_TEMPLATE_DATA",
    NoolLanguage,
    NoolTokenTypes.TEMPLATE_TEXT,
    NoolTokenTypes.TEMPLATE_OUTER_ELEMENT,
)
