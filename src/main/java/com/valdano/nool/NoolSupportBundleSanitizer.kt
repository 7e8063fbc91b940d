/*
 * Builds a redacted copy of a Gson JSON tree. sanitize walks it recursively, replaces values under
 * credential-like keys, and passes other strings through sanitizeText. sanitizeText first swaps
 * the supplied root paths for placeholders, then masks auth schemes, URI user info and key=value
 * credentials, and finally any remaining absolute paths.
 */
package com.valdano.nool

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object NoolSupportBundleSanitizer {
  /**
   * Each entry is matched as a substring of a key reduced to lowercase letters and digits, so
   * entries are written in that form.
   */
  private val sensitiveKeys = setOf(
    "apikey",
    "authorization",
    "connectionstring",
    "cookie",
    "password",
    "secret",
    "token",
  )

  private val credential = Regex(
    """(api[-_ ]?key|authorization|connection[-_ ]?string|cookie|password|secret|token)\s*[:=]\s*(?:\"[^\"]*\"|'[^']*'|[^\s,;]+)""",
    RegexOption.IGNORE_CASE,
  )
  private val authorization = Regex("""\b(Bearer|Basic)\s+[A-Za-z0-9._~+/=-]+""", RegexOption.IGNORE_CASE)
  private val uriUserInfo = Regex("""://[^\s/:@]+:[^\s/@]+@""")
  private val fileUri = Regex("""file:///[^\r\n"'<>\u0000]*""", RegexOption.IGNORE_CASE)
  private val windowsPath = Regex("""(?<![A-Za-z0-9])(?:[A-Za-z]:[\\/]|\\\\)[^\r\n"'<>\u0000]*""")
  /**
   * Group 1 keeps the character before the slash so the replacement can restore it; the lookahead
   * skips a leading "//".
   */
  private val posixPath = Regex("""(^|[\s(=:])/(?!/)[^\r\n"'<>\u0000]*""")

  fun sanitize(value: JsonElement, roots: NoolSupportBundleRoots): JsonElement = when {
    value.isJsonNull -> JsonNull.INSTANCE
    value.isJsonPrimitive -> value.asJsonPrimitive.let {
      if (it.isString) JsonPrimitive(sanitizeText(it.asString, roots)) else it.deepCopy()
    }
    value.isJsonArray -> JsonArray().apply {
      value.asJsonArray.forEach { add(sanitize(it, roots)) }
    }
    else -> JsonObject().apply {
      // Any element that is not null, primitive or array is handled here as an object.
      value.asJsonObject.entrySet().forEach { (key, item) ->
        add(key, if (isSensitiveKey(key)) JsonPrimitive("<redacted>") else sanitize(item, roots))
      }
    }
  }

  fun sanitizeText(value: String, roots: NoolSupportBundleRoots): String {
    var sanitized = value
    listOf(
      roots.workspace to "<workspace>",
      roots.extension to "<extension>",
      roots.userProfile to "<user-profile>",
    ).forEach { (path, replacement) ->
      if (!path.isNullOrBlank()) {
        // Longest variants first so a shorter variant cannot cut into a longer match.
        setOf(path, path.replace('\\', '/'), path.replace('/', '\\'))
          .sortedByDescending { it.length }
          .forEach { variant ->
            sanitized = Regex(Regex.escape(variant), RegexOption.IGNORE_CASE)
              .replace(sanitized, replacement)
          }
      }
    }
    // Roots are replaced before these generic patterns, so known directories keep their own
    // placeholder rather than becoming <absolute-path>.
    sanitized = authorization.replace(sanitized) { "${it.groupValues[1]} <redacted>" }
    sanitized = uriUserInfo.replace(sanitized, "://<redacted>@")
    // For example, "token: abc" becomes "token=<redacted>".
    sanitized = credential.replace(sanitized) { "${it.groupValues[1]}=<redacted>" }
    sanitized = fileUri.replace(sanitized, "<absolute-path>")
    sanitized = windowsPath.replace(sanitized, "<absolute-path>")
    return posixPath.replace(sanitized) { "${it.groupValues[1]}<absolute-path>" }
  }

  private fun isSensitiveKey(key: String): Boolean {
    val normalized = key.filter { it.isLetterOrDigit() }.lowercase()
    // Example: "X-Api-Key" normalizes to "xapikey", which contains "apikey", so its value is
    // redacted.
    return sensitiveKeys.any(normalized::contains)
  }
}
