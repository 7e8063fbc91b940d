/*
 * Singleton language with the ID "NUSS".
 */
package com.valdano.nool

import com.intellij.lang.Language

object NussLanguage : Language("NUSS")
