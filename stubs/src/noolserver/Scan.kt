// Stand-in replacement of the external Nool language server (not available here): lexical scans of .nool/.nuss/.ntss/.cs texts.
package noolserver

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** Converts between offsets and LSP line/character positions of one text. */
class LineMap(val text: String) {
    private val starts: IntArray = run {
        val list = mutableListOf(0)
        text.forEachIndexed { i, c -> if (c == '\n') list += i + 1 }
        list.toIntArray()
    }

    fun position(offset: Int): Position {
        val o = offset.coerceIn(0, text.length)
        var line = starts.binarySearch(o)
        if (line < 0) line = -line - 2
        return Position(line, o - starts[line])
    }

    fun offset(p: Position): Int {
        if (p.line < 0) return 0
        if (p.line >= starts.size) return text.length
        val lineEnd = if (p.line + 1 < starts.size) starts[p.line + 1] - 1 else text.length
        return (starts[p.line] + p.character).coerceIn(starts[p.line], lineEnd)
    }

    fun range(start: Int, end: Int) = Range(position(start), position(end))
    val lineCount get() = starts.size
}

/** One classified span; classification is a framework name such as "noolDirective". */
data class Span(val start: Int, val end: Int, val classification: String)

/** One symbol occurrence. kind: styleClass, elementName, token, component, member, templateRef. */
data class Occ(val kind: String, val name: String, val start: Int, val end: Int, val declaration: Boolean) {
    val key get() = symbolKey(kind, name)
}

fun symbolKey(kind: String, name: String) =
    if (kind == "member") "member:" + name.replaceFirstChar { it.lowercaseChar() } else "$kind:$name"

class FileScan(val uri: String, val language: String, val text: String) {
    val lines = LineMap(text)
    val spans = mutableListOf<Span>()
    val occs = mutableListOf<Occ>()
    /** C# string literal contents (start, end) that may name a declared style class or element. */
    val csStrings = mutableListOf<Pair<Int, Int>>()
    /** C# member declaration name ranges. */
    val csMembers = mutableListOf<Occ>()
}

fun languageOf(uri: String): String = when (uri.substringAfterLast('.', "").lowercase()) {
    "nool" -> "nool"
    "nuss" -> "nuss"
    "ntss" -> "ntss"
    "cs" -> "csharp"
    else -> "other"
}

fun scan(uri: String, text: String): FileScan {
    val scan = FileScan(uri, languageOf(uri), text)
    when (scan.language) {
        "nool" -> NoolScanner(scan).run()
        "nuss", "ntss" -> StyleScanner(scan).run()
        "csharp" -> scanCSharp(scan)
    }
    scan.spans.sortBy { it.start }
    return scan
}

private fun isNameStart(c: Char) = c.isLetter() || c == '_' || c == '$'
private fun isNamePart(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'
private fun isCssName(c: Char) = c.isLetterOrDigit() || c == '_' || c == '-'

private val expressionKeywords = setOf("true", "false", "null", "let", "as", "in", "of", "track", "when", "default", "this")
private val controlFlow = setOf("if", "else", "for", "switch", "case", "default", "empty")

private class NoolScanner(val s: FileScan) {
    val t = s.text
    var i = 0

    fun span(a: Int, b: Int, c: String) { if (b > a) s.spans += Span(a, b, c) }
    fun indexOf(what: String, from: Int) = t.indexOf(what, from).let { if (it < 0) t.length else it }

    fun run() {
        while (i < t.length) {
            when {
                t.startsWith("<!--", i) -> { val e = (indexOf("-->", i + 4) + 3).coerceAtMost(t.length); span(i, e, "noolComment"); i = e }
                t.startsWith("{{", i) -> interpolation(t.length)
                t[i] == '@' && i + 1 < t.length && t[i + 1].isLetter() -> directive()
                t[i] == '<' && i + 1 < t.length && (t[i + 1].isLetter() || t[i + 1] == '/') -> tag()
                t[i] == '{' || t[i] == '}' -> { span(i, i + 1, "noolPunctuation"); i++ }
                else -> i++
            }
        }
    }

    /** At "{{": classifies braces and the expression, stopping at "}}" or [limit]. */
    fun interpolation(limit: Int) {
        val close = t.indexOf("}}", i + 2).takeIf { it in 0 until limit } ?: limit
        span(i, i + 2, "noolOperator")
        expression(i + 2, close)
        if (close < limit) span(close, close + 2, "noolOperator")
        i = (close + 2).coerceAtMost(limit)
    }

    fun directive() {
        val start = i
        i++
        while (i < t.length && isNamePart(t[i])) i++
        val word = t.substring(start + 1, i)
        span(start, i, if (word in controlFlow) "noolControlFlow" else "noolDirective")
        var j = i
        while (j < t.length && (t[j] == ' ' || t[j] == '\t')) j++
        if (word == "else" && t.startsWith("if", j)) { span(j, j + 2, "noolControlFlow"); j += 2; while (j < t.length && t[j] == ' ') j++ }
        if (j < t.length && t[j] == '(') {
            var depth = 0
            var k = j
            while (k < t.length) {
                if (t[k] == '(') depth++
                if (t[k] == ')' && --depth == 0) break
                k++
            }
            expression(j + 1, k.coerceAtMost(t.length))
            i = (k + 1).coerceAtMost(t.length)
        } else if (word == "let") {
            val e = indexOf(";", j)
            expression(j, e)
            i = e
        }
    }

    fun tag() {
        val open = i
        i += if (t[i + 1] == '/') 2 else 1
        span(open, i, "noolPunctuation")
        val nameStart = i
        while (i < t.length && (isCssName(t[i]) || t[i] == ':' || t[i] == '.')) i++
        val name = t.substring(nameStart, i)
        if (name.startsWith("ui:") || name.firstOrNull()?.isLowerCase() == true) {
            span(nameStart, i, "noolNativeElement")
        } else if (name.isNotEmpty()) {
            span(nameStart, i, "noolComponent")
            s.occs += Occ("component", name.substringAfterLast(':'), nameStart + name.lastIndexOf(':') + 1, i, false)
        }
        while (i < t.length) {
            val c = t[i]
            when {
                c == '>' -> { span(i, i + 1, "noolPunctuation"); i++; return }
                t.startsWith("/>", i) -> { span(i, i + 2, "noolPunctuation"); i += 2; return }
                c == '<' -> return
                c.isWhitespace() -> i++
                c == '[' || c == '(' -> {
                    val close = if (c == '[') ']' else ')'
                    val a = i + 1
                    val b = t.indexOf(close, a).takeIf { it >= 0 } ?: return
                    span(a, b, if (c == '[') "noolBinding" else "noolEvent")
                    i = b + 1
                    value(null)
                }
                c == '#' -> {
                    val a = i + 1
                    i = a
                    while (i < t.length && isNamePart(t[i])) i++
                    span(a - 1, i, "noolTemplateReference")
                    if (i > a) s.occs += Occ("templateRef", t.substring(a, i), a, i, true)
                }
                isNameStart(c) -> {
                    val a = i
                    while (i < t.length && (isCssName(t[i]) || t[i] == ':' || t[i] == '.')) i++
                    span(a, i, "noolAttribute")
                    value(t.substring(a, i))
                }
                else -> i++
            }
        }
    }

    /** After an attribute name: optional ="..." value. [staticName] is null for bindings and events. */
    fun value(staticName: String?) {
        var j = i
        while (j < t.length && t[j].isWhitespace()) j++
        if (j >= t.length || t[j] != '=') return
        j++
        while (j < t.length && t[j].isWhitespace()) j++
        if (j >= t.length || (t[j] != '"' && t[j] != '\'')) { i = j; return }
        val quote = t[j]
        val close = t.indexOf(quote, j + 1).let { if (it < 0) t.length else it }
        i = j + 1
        if (staticName == null) {
            span(j, j + 1, "noolAttributeValue")
            expression(j + 1, close)
            span(close, close + 1, "noolAttributeValue")
        } else {
            var k = j + 1
            var runStart = j
            while (k < close) {
                if (t.startsWith("{{", k)) {
                    span(runStart, k, "noolAttributeValue")
                    i = k
                    interpolation(close)
                    k = i
                    runStart = k
                    continue
                }
                if (isCssName(t[k]) && (k == j + 1 || !isCssName(t[k - 1]))) {
                    var e = k
                    while (e < close && isCssName(t[e])) e++
                    val word = t.substring(k, e)
                    when (staticName) {
                        "class" -> s.occs += Occ("styleClass", word, k, e, false)
                        "name", "id" -> s.occs += Occ("elementName", word, k, e, true)
                    }
                    k = e
                    continue
                }
                k++
            }
            span(runStart, (close + 1).coerceAtMost(t.length), "noolAttributeValue")
        }
        i = (close + 1).coerceAtMost(t.length)
    }

    /** Classifies a template expression; root identifiers are controller member reads. */
    fun expression(a: Int, b: Int) {
        var k = a
        while (k < b) {
            val c = t[k]
            when {
                c == '"' || c == '\'' -> {
                    val e = t.indexOf(c, k + 1).let { if (it < 0 || it >= b) b else it + 1 }
                    span(k, e, "noolString"); k = e
                }
                c.isDigit() -> {
                    var e = k
                    while (e < b && (t[e].isDigit() || t[e] == '.')) e++
                    span(k, e, "noolNumber"); k = e
                }
                isNameStart(c) -> {
                    var e = k
                    while (e < b && isNamePart(t[e])) e++
                    val word = t.substring(k, e)
                    val prev = (k - 1 downTo a).firstOrNull { !t[it].isWhitespace() }?.let { t[it] }
                    val next = (e until b).firstOrNull { !t[it].isWhitespace() }?.let { t[it] }
                    when {
                        word in expressionKeywords -> span(k, e, "noolOperator")
                        prev == '.' -> span(k, e, if (next == '(') "noolCallable" else "noolMember")
                        else -> {
                            span(k, e, if (next == '(') "noolCallable" else "noolContextualSymbol")
                            s.occs += Occ("member", word, k, e, false)
                        }
                    }
                    k = e
                }
                c.isWhitespace() -> k++
                else -> { span(k, k + 1, "noolOperator"); k++ }
            }
        }
    }
}

private class StyleScanner(val s: FileScan) {
    val t = s.text
    var i = 0
    /** Class names of the enclosing selectors, one entry per open block, for &__x / &--x nesting. */
    val parents = ArrayDeque<String?>()

    fun span(a: Int, b: Int, c: String) { if (b > a) s.spans += Span(a, b, c) }

    fun run() {
        while (i < t.length) {
            val c = t[i]
            when {
                c.isWhitespace() -> i++
                t.startsWith("/*", i) -> { val e = t.indexOf("*/", i + 2).let { if (it < 0) t.length else it + 2 }; span(i, e, "noolStyleComment"); i = e }
                t.startsWith("//", i) -> { val e = t.indexOf('\n', i).let { if (it < 0) t.length else it }; span(i, e, "noolStyleComment"); i = e }
                c == '}' -> { span(i, i + 1, "noolStylePunctuation"); parents.removeLastOrNull(); i++ }
                c == '@' -> {
                    val a = i
                    i++
                    while (i < t.length && isCssName(t[i])) i++
                    span(a, i, "noolStyleDirective")
                    segment()
                }
                else -> segment()
            }
        }
    }

    /** A selector (ends at '{') or a declaration (ends at ';' or '}'). */
    fun segment() {
        var end = i
        while (end < t.length && t[end] !in "{;}") {
            if (t[end] == '"' || t[end] == '\'') end = t.indexOf(t[end], end + 1).let { if (it < 0) t.length - 1 else it }
            end++
        }
        if (end < t.length && t[end] == '{') selector(end) else declaration(end)
    }

    fun selector(end: Int) {
        var firstClass: String? = null
        while (i < end) {
            val c = t[i]
            when {
                (c == '.' || c == '#') && i + 1 < end && isCssName(t[i + 1]) -> {
                    val a = i + 1
                    i = a
                    while (i < end && isCssName(t[i])) i++
                    val name = t.substring(a, i)
                    if (c == '.') {
                        span(a - 1, i, "noolClassSelector")
                        s.occs += Occ("styleClass", name, a, i, true)
                        if (firstClass == null) firstClass = name
                    } else {
                        span(a - 1, i, "noolSelector")
                        s.occs += Occ("elementName", name, a, i, false)
                    }
                }
                c == '&' && (t.startsWith("__", i + 1) || t.startsWith("--", i + 1)) -> {
                    val a = i
                    i += 3
                    while (i < end && isCssName(t[i])) i++
                    val parent = parents.lastOrNull { it != null }
                    span(a, i, "noolClassSelector")
                    if (parent != null) {
                        val name = parent + t.substring(a + 1, i)
                        s.occs += Occ("styleClass", name, a + 1, i, true)
                        if (firstClass == null) firstClass = name
                    }
                }
                c == ':' -> {
                    val a = i
                    while (i < end && t[i] == ':') i++
                    while (i < end && isCssName(t[i])) i++
                    span(a, i, "noolPseudoSelector")
                }
                isCssName(c) -> {
                    val a = i
                    while (i < end && isCssName(t[i])) i++
                    span(a, i, "noolSelector")
                }
                c.isWhitespace() -> i++
                else -> { span(i, i + 1, "noolStyleOperator"); i++ }
            }
        }
        span(end, end + 1, "noolStylePunctuation")
        parents.addLast(firstClass)
        i = end + 1
    }

    fun declaration(end: Int) {
        val colon = t.indexOf(':', i).takeIf { it in i until end }
        if (colon != null) {
            val name = t.substring(i, colon).trim()
            val a = i + t.substring(i, colon).indexOf(name)
            if (name.startsWith("--")) {
                span(a, a + name.length, "noolTokenDeclaration")
                s.occs += Occ("token", name, a, a + name.length, true)
            } else {
                span(a, a + name.length, if ('-' !in name.drop(1) && name.length <= 6 && name in shorthands) "noolShorthand" else "noolProperty")
            }
            span(colon, colon + 1, "noolStylePunctuation")
            i = colon + 1
        }
        while (i < end) {
            val c = t[i]
            when {
                c == '"' || c == '\'' -> { val e = t.indexOf(c, i + 1).let { if (it < 0 || it >= end) end else it + 1 }; span(i, e, "noolStyleString"); i = e }
                c.isDigit() || (c == '.' && i + 1 < end && t[i + 1].isDigit()) || (c == '-' && i + 1 < end && t[i + 1].isDigit()) -> {
                    val a = i
                    i++
                    while (i < end && (t[i].isDigit() || t[i] == '.')) i++
                    span(a, i, "noolStyleNumber")
                    val u = i
                    while (i < end && (t[i].isLetter() || t[i] == '%')) i++
                    span(u, i, "noolUnit")
                }
                t.startsWith("--", i) -> {
                    val a = i
                    i += 2
                    while (i < end && isCssName(t[i])) i++
                    span(a, i, "noolTokenReference")
                    s.occs += Occ("token", t.substring(a, i), a, i, false)
                }
                c == '#' -> { val a = i; i++; while (i < end && t[i].isLetterOrDigit()) i++; span(a, i, "noolLiteral") }
                isCssName(c) -> {
                    val a = i
                    while (i < end && isCssName(t[i])) i++
                    span(a, i, if (i < end && t[i] == '(') "noolFunction" else "noolLiteral")
                }
                c.isWhitespace() -> i++
                else -> { span(i, i + 1, if (c in ",()") "noolStylePunctuation" else "noolStyleOperator"); i++ }
            }
        }
        if (end < t.length && t[end] == ';') span(end, end + 1, "noolStylePunctuation")
        i = if (end < t.length && t[end] == ';') end + 1 else end
    }

    companion object {
        val shorthands = setOf("margin", "padding", "border", "flex", "font")
    }
}

private val csMember = Regex(
    """(?m)^[ \t]*(?:\[[^\]\n]*\][ \t]*)*(?:(?:public|private|protected|internal|static|readonly|virtual|override|async|partial|sealed|new)\s+)+""" +
        """[A-Za-z_][\w<>\[\],.? ]*?\s+([A-Za-z_]\w*)\s*(?=\{|=>|;|=|\()""",
)
private val csTypeWords = setOf("class", "struct", "interface", "enum", "record", "namespace", "using", "return")

private fun scanCSharp(s: FileScan) {
    val t = s.text
    var i = 0
    val blanked = StringBuilder(t)
    while (i < t.length) {
        when {
            t.startsWith("//", i) -> { val e = t.indexOf('\n', i).let { if (it < 0) t.length else it }; for (k in i until e) blanked[k] = ' '; i = e }
            t.startsWith("/*", i) -> { val e = t.indexOf("*/", i + 2).let { if (it < 0) t.length else it + 2 }; for (k in i until e) if (t[k] != '\n') blanked[k] = ' '; i = e }
            t[i] == '\'' -> i = (t.indexOf('\'', i + 2).let { if (it < 0) t.length else it } + 1).coerceAtMost(t.length)
            t[i] == '"' -> {
                val verbatim = i > 0 && (t[i - 1] == '@' || (i > 1 && t[i - 2] == '@'))
                var e = i + 1
                while (e < t.length && t[e] != '"' && t[e] != '\n') { if (!verbatim && t[e] == '\\') e++; e++ }
                s.csStrings += (i + 1) to e.coerceAtMost(t.length)
                for (k in i until e.coerceAtMost(t.length)) blanked[k] = ' '
                i = e + 1
            }
            else -> i++
        }
    }
    for (m in csMember.findAll(blanked)) {
        val g = m.groups[1] ?: continue
        val head = m.value.substring(0, g.range.first - m.range.first)
        if (head.split(Regex("\\W+")).any { it in csTypeWords }) continue
        s.csMembers += Occ("member", g.value, g.range.first, g.range.last + 1, true)
    }
}
