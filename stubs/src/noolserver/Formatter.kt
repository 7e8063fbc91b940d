// Stand-in replacement of the external Nool language server and formatter (not available here): canonical re-indentation.
package noolserver

/** Result of formatting: the canonical text, or problems that prevent formatting. */
class FormatResult(val text: String, val problems: List<Pair<Int, String>>)

/**
 * Canonical layout: lines re-indented by nesting depth (XML tags and directive blocks in .nool,
 * braces in .nuss/.ntss), trailing whitespace removed, runs of blank lines collapsed to one,
 * exactly one final newline. Unbalanced nesting is reported instead of formatted.
 */
fun formatSource(language: String, text: String, indentUnit: String = "    "): FormatResult {
    if (language != "nool" && language != "nuss" && language != "ntss") return FormatResult(text, emptyList())
    val lines = text.replace("\r\n", "\n").split('\n')
    val out = StringBuilder()
    val problems = mutableListOf<Pair<Int, String>>()
    var depth = 0
    var inComment = false
    var inTag = false
    var blank = 0
    lines.forEachIndexed { index, raw ->
        val line = raw.trim()
        if (line.isEmpty()) {
            blank++
            return@forEachIndexed
        }
        if (out.isNotEmpty() && blank > 0) out.append('\n')
        blank = 0
        val leadingClose = if (inComment || inTag) 0 else leadingClosers(language, line)
        val level = (depth - leadingClose).coerceAtLeast(0) + if (inTag) 1 else 0
        out.append(indentUnit.repeat(level)).append(line).append('\n')
        val state = LineState(depth, inComment, inTag)
        if (language == "nool") nestNool(line, state) else nestStyle(line, state)
        if (state.depth < 0) {
            problems += index to "Unexpected closing ${if (language == "nool") "tag or brace" else "brace"}."
            state.depth = 0
        }
        depth = state.depth
        inComment = state.inComment
        inTag = state.inTag
    }
    if (depth != 0) problems += (lines.size - 1) to "$depth unclosed block(s) at end of file."
    if (problems.isNotEmpty()) return FormatResult(text, problems)
    return FormatResult(out.toString(), problems)
}

private class LineState(var depth: Int, var inComment: Boolean, var inTag: Boolean)

/** Number of closing constructs at the very start of a line, which dedent that line. */
private fun leadingClosers(language: String, line: String): Int {
    var count = 0
    var rest = line
    while (true) {
        rest = rest.trimStart()
        rest = when {
            rest.startsWith("}") && !rest.startsWith("}}") -> rest.substring(1)
            language == "nool" && rest.startsWith("</") -> rest.substringAfter('>', "")
            else -> return count
        }
        count++
    }
}

private fun nestStyle(line: String, state: LineState) {
    var i = 0
    while (i < line.length) {
        when {
            state.inComment -> { val e = line.indexOf("*/", i); if (e < 0) return; state.inComment = false; i = e + 2; continue }
            line.startsWith("/*", i) -> { state.inComment = true; i += 2; continue }
            line.startsWith("//", i) -> return
            line[i] == '"' || line[i] == '\'' -> { val e = line.indexOf(line[i], i + 1); if (e < 0) return; i = e + 1; continue }
            line[i] == '{' -> state.depth++
            line[i] == '}' -> state.depth--
        }
        i++
    }
}

private fun nestNool(line: String, state: LineState) {
    var i = 0
    while (i < line.length) {
        if (state.inComment) {
            val e = line.indexOf("-->", i)
            if (e < 0) return
            state.inComment = false
            i = e + 3
            continue
        }
        if (state.inTag) {
            when {
                line[i] == '"' || line[i] == '\'' -> { val e = line.indexOf(line[i], i + 1); i = if (e < 0) line.length else e + 1; continue }
                line.startsWith("/>", i) -> { state.inTag = false; state.depth--; i += 2; continue }
                line[i] == '>' -> state.inTag = false
            }
            i++
            continue
        }
        when {
            line.startsWith("<!--", i) -> { state.inComment = true; i += 4; continue }
            line.startsWith("{{", i) -> { val e = line.indexOf("}}", i + 2); i = if (e < 0) line.length else e + 2; continue }
            line.startsWith("</", i) -> { state.depth--; val e = line.indexOf('>', i); i = if (e < 0) line.length else e + 1; continue }
            line[i] == '<' && i + 1 < line.length && line[i + 1].isLetter() -> { state.depth++; state.inTag = true }
            line[i] == '@' && i + 1 < line.length && line[i + 1].isLetter() -> {
                var parens = 0
                var k = i + 1
                while (k < line.length) {
                    val c = line[k]
                    if (c == '(') parens++
                    if (c == ')') parens--
                    if (parens == 0 && (c == ';' || c == '<')) break
                    if (parens == 0 && c == '{') { state.depth++; break }
                    k++
                }
                i = k + 1
                continue
            }
            line[i] == '}' -> state.depth--
        }
        i++
    }
}
