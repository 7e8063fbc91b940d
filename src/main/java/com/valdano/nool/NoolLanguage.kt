package com.valdano.nool

import com.intellij.lang.Language
import com.intellij.psi.templateLanguages.TemplateLanguage

object NoolLanguage : Language("Nool"), TemplateLanguage
