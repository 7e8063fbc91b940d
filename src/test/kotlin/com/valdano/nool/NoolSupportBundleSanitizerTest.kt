/*
 * Checks that the support bundle sanitizer masks free text and JSON trees against a workspace root
 * and a user profile root. The workspace lies inside the profile, so the workspace path must be
 * matched first.
 */
package com.valdano.nool

import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NoolSupportBundleSanitizerTest {
    private val roots = NoolSupportBundleRoots(workspace = "/home/ann/Game", userProfile = "/home/ann")

    @Test
    fun `roots keep their placeholders and credentials, user info and other paths are masked`() {
        // The expected result also rewrites "token: abc" and "clientSecret: 's'" with '=' as the
        // separator.
        val text = "open /home/ann/Game/Ui/a.nool from /home/ann/.cache, token: abc; access_token=t clientSecret: 's' Bearer x.y https://u:p@host /opt/x"
        assertEquals(
            "open <workspace>/Ui/a.nool from <user-profile>/.cache, token=<redacted>; access_token=<redacted> clientSecret=<redacted> Bearer <redacted> https://<redacted>@host <absolute-path>",
            NoolSupportBundleSanitizer.sanitizeText(text, roots),
        )
    }

    @Test
    fun `sensitive keys are redacted at any depth and other values are kept`() {
        // The non-string password value becomes the string "<redacted>", while the count and the
        // null note are kept as they are.
        val tree = JsonParser.parseString("""{"X-Api-Key":"k","items":[{"password":1},{"count":2,"note":null}]}""")
        assertEquals(
            """{"X-Api-Key":"<redacted>","items":[{"password":"<redacted>"},{"count":2,"note":null}]}""",
            NoolSupportBundleSanitizer.sanitize(tree, roots).toString(),
        )
    }
}
