/*
 * Singleton language with the ID "NTSS".
 */
package com.valdano.nool

import com.intellij.lang.Language

object NtssLanguage : Language("NTSS")
