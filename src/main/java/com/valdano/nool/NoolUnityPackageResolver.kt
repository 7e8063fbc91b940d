/*
 * Locates the installed copy of a Unity package for a project and reports its folder, version,
 * source and an identity string, or a coded failure. resolve reads Packages/manifest.json and
 * prefers an embedded folder under Packages. Failing that, it takes a file: dependency, or a
 * registry or git entry checked against packages-lock.json and, when present,
 * Library/PackageManager/projectResolution.json. Every successful path ends in active, which
 * validates the chosen folder and builds the result. Any exception thrown inside resolve becomes a
 * METADATA_INVALID failure.
 */
package com.valdano.nool

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale

internal object NoolUnityPackageResolver {
  /**
   * Accepts three dot-separated numbers with an optional suffix after - or +, so 1.2.3 and
   * 1.2.3-pre.1 match but 1.2 does not; matches() requires the whole string to fit.
   */
  private val semver =
      Regex("""\d+\.\d+\.\d+(?:[-+][0-9A-Za-z.-]+)?""")
  /**
   * Forty hex digits in either case, the form required for git hashes, provenance SHAs and
   * resolution fingerprints.
   */
  private val hash40 = Regex("""[0-9a-fA-F]{40}""")

  /**
   * Builds a result whose first five values are null and whose last is the code with a
   * NOOLPACKAGE_ prefix, e.g. fail("CONFLICT") carries NOOLPACKAGE_CONFLICT.
   */
  private fun fail(code: String) =
      NoolUnityPackageResolution(
          null,
          null,
          null,
          null,
          null,
          "NOOLPACKAGE_$code"
      )

  /**
   * Only a non-empty JSON string gives a value; numbers, booleans, objects, JSON null and "" all
   * give null, so callers can just compare against null.
   */
  private fun text(value: JsonElement?): String? =
      value?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
          ?.asString
          ?.takeIf { it.isNotEmpty() }

  /**
   * Strips a leading byte order mark before parsing; a missing file, bad JSON or a non-object root
   * all yield null instead of throwing.
   */
  private fun read(file: Path): JsonObject? =
      runCatching {
        JsonParser
            .parseString(Files.readString(file).removePrefix("\uFEFF"))
            .asJsonObject
      }.getOrNull()

  private fun obj(value: JsonElement?): JsonObject? =
      value?.takeIf { it.isJsonObject }?.asJsonObject

  private fun full(path: Path): Path = path.toAbsolutePath().normalize()

  /**
   * Gives one slash style on every platform; used both in identity strings and for path
   * comparison.
   */
  private fun portable(path: Path): String =
      full(path).toString().replace('\\', '/')

  /**
   * On Windows the slash-normalized strings are compared ignoring case, so C:\Proj\Packages equals
   * c:/proj/packages; elsewhere the normalized absolute paths must be equal exactly.
   */
  private fun same(left: Path, right: Path): Boolean {
    val windows =
        System.getProperty("os.name").startsWith("Windows")
    return if (windows) {
      portable(left).equals(portable(right), true)
    } else {
      full(left) == full(right)
    }
  }

  /**
   * Lists only immediate subfolders; a missing or unreadable parent yields an empty list.
   */
  private fun directories(parent: Path): List<Path> =
      runCatching {
        Files.newDirectoryStream(parent).use { stream ->
          stream.filter(Files::isDirectory).toList()
        }
      }.getOrDefault(emptyList())

  /**
   * Lowercase hex SHA-256 of the whole file, 64 characters.
   */
  private fun hashFile(path: Path): String =
      MessageDigest
          .getInstance("SHA-256")
          .digest(Files.readAllBytes(path))
          .joinToString("") { "%02x".format(it) }

  /**
   * The folder's package.json must carry the requested name and a semver version, equal to
   * expectedVersion when given. The last result value joins source, portable root, version,
   * identity, the package.json hash and the provenance hash with |, so editing either file changes
   * it.
   */
  private fun active(
      root: Path,
      name: String,
      source: String,
      sourceIdentity: String,
      expectedVersion: String? = null
  ): NoolUnityPackageResolution {
    val metadataPath = root.resolve("package.json")
    val metadata = read(metadataPath)
    val version = text(metadata?.get("version"))
    if (
        text(metadata?.get("name")) != name ||
            version == null ||
            !semver.matches(version) ||
            (expectedVersion != null && version != expectedVersion)
    ) {
      return fail("METADATA_INVALID")
    }
    // Optional build record; when present it must agree with package.json
    val provenancePath = root.resolve("build-provenance.json")
    // Stays empty when there is no provenance file, so the joined string still has six fields.
    var provenance = ""
    if (Files.exists(provenancePath)) {
      val record = read(provenancePath)
      // A provenance file that exists but cannot be parsed, or whose version differs from
      // package.json, rejects the package instead of being skipped.
      if (
          record == null ||
              text(record.get("version")) != version
      ) {
        return fail("METADATA_INVALID")
      }
      val sha = text(record.get("implementationGitSha"))
      if (sha == null || !hash40.matches(sha)) {
        return fail("METADATA_INVALID")
      }
      // Hashes the whole provenance file, not just the checked fields.
      provenance = hashFile(provenancePath)
    }
    return NoolUnityPackageResolution(
        full(root),
        version,
        source,
        sourceIdentity,
        listOf(
                source,
                portable(root),
                version,
                sourceIdentity,
                hashFile(metadataPath),
                provenance
            )
            .joinToString("|")
    )
  }

  fun resolve(
      unityRoot: Path,
      name: String = "com.nool.framework",
  ): NoolUnityPackageResolution =
    runCatching {
        val packages = unityRoot.resolve("Packages")
        val manifestPath = packages.resolve("manifest.json")
        // A manifest that exists but lacks a dependencies object fails as METADATA_INVALID.
        if (!Files.exists(manifestPath)) return fail("MANIFEST_MISSING")
        val manifest = read(manifestPath)
        val dependencies =
            obj(manifest?.get("dependencies")) ?: return fail("METADATA_INVALID")
        // Matches by the name inside package.json, whatever the folder is called; two such folders
        // are AMBIGUOUS.
        val embedded =
            directories(packages).filter {
              text(read(it.resolve("package.json"))?.get("name")) == name
            }
        if (embedded.size > 1) return fail("AMBIGUOUS")
        if (embedded.size == 1) {
          return active(
              embedded.single(),
              name,
              "embedded",
              "embedded:${portable(embedded.single())}"
          )
        }
        // Reached only when no folder's package.json names the package, so a folder named like the
        // package with unreadable or different metadata is rejected instead of falling through to
        // the manifest.
        if (
            Files.exists(packages.resolve(name).resolve("package.json"))
        ) {
          return fail("METADATA_INVALID")
        }

        val dependency = text(dependencies.get(name))
        val lockPath = packages.resolve("packages-lock.json")
        val lock = read(lockPath)
        // A missing lock file is allowed so file: dependencies still resolve; one that exists
        // without a dependencies object is not.
        if (Files.exists(lockPath) && obj(lock?.get("dependencies")) == null) {
          return fail("METADATA_INVALID")
        }
        val entry =
            obj(obj(lock?.get("dependencies"))?.get(name))
        // Transitive packages (depth > 0) are only known through the lock file
        val requested =
            dependency
                ?: entry?.get("depth")?.asInt
                    .takeIf { (it ?: 0) > 0 }
                    ?.let { text(entry?.get("version")) }
                ?: return fail("NOT_INSTALLED")

        // Paths resolve relative to Packages, e.g. file:../Shared/Nool becomes
        // <project>/Shared/Nool; requests ending in .tgz, .tar.gz or .zip are refused.
        if (requested.startsWith("file:")) {
          val localPath = requested.substring(5).replace('\\', '/')
          if (Regex(""".*\.(?:tgz|tar\.gz|zip)$""", RegexOption.IGNORE_CASE)
                  .matches(localPath)
          ) {
            return fail("UNSUPPORTED")
          }
          val localRoot = full(packages.resolve(localPath))
          // With a lock entry, it must be a local source whose own file: path points at the same
          // folder.
          if (entry != null) {
            val lockedPath = text(entry.get("version"))
            if (
                text(entry.get("source")) != "local" ||
                    lockedPath == null ||
                    !lockedPath.startsWith("file:") ||
                    !same(
                        localRoot,
                        packages.resolve(lockedPath.substring(5).replace('\\', '/'))
                    )
            ) {
              return fail("CONFLICT")
            }
          }
          return active(localRoot, name, "local", "file:${portable(localRoot)}")
        }

        // Other requests need a lock entry whose version equals the request exactly, e.g.
        // requested 1.4.0 against locked 1.4.1 is CONFLICT.
        if (entry == null) return fail("LOCK_MISSING")
        if (text(entry.get("version")) != requested) return fail("CONFLICT")
        val source = text(entry.get("source"))
        val sourceIdentity =
            when (source) {
              "registry" -> {
                // Registry requests must be exact semver versions; anything else is UNSUPPORTED.
                if (!semver.matches(requested)) return fail("UNSUPPORTED")
                // Scoped registries whose scope covers the package, keyed by scope length
                val matches =
                    mutableListOf<Pair<Int, String?>>()
                manifest?.get("scopedRegistries")?.takeIf { it.isJsonArray }
                    ?.asJsonArray
                    ?.mapNotNull(::obj)
                    ?.forEach { registry ->
                      registry.get("scopes")?.takeIf { it.isJsonArray }
                          ?.asJsonArray
                          ?.mapNotNull(::text)
                          ?.filter { name == it || name.startsWith("$it.") }
                          ?.forEach {
                            matches.add(
                                it.length to
                                    text(registry.get("url"))?.trimEnd('/')
                            )
                          }
                    }
                // The longest matching scope wins: for com.nool.framework, scopes com.nool (8) and
                // com.nool.framework (18) both match and only the 18-character entries remain;
                // distinct URLs at that length are AMBIGUOUS.
                val specificity = matches.maxOfOrNull { it.first } ?: 0
                val urls =
                    matches
                        .filter { it.first == specificity }
                        .map { it.second }
                        .distinct()
                if (urls.size > 1) return fail("AMBIGUOUS")
                // Without a scoped match, falls back to the manifest's top-level registry, then a
                // built-in default; trailing slashes are trimmed before comparing with the lock's
                // url.
                val url =
                    urls.singleOrNull()
                        ?: text(manifest?.get("registry"))?.trimEnd('/')
                        ?: "https://packages.unity.com"
                if (text(entry.get("url"))?.trimEnd('/') != url) {
                  return fail("CONFLICT")
                }
                "$url|$requested"
              }
              "git" -> {
                // Git entries count as unresolved until the lock records a 40-hex commit hash.
                val revisionHash = text(entry.get("hash"))
                    ?: return fail("RESOLUTION_PENDING")
                if (!hash40.matches(revisionHash)) {
                  return fail("RESOLUTION_PENDING")
                }
                // Only a full 40-hex revision after the last # is compared with the locked hash,
                // ignoring case; branch names, tags and short hashes are not checked.
                val revision =
                    requested.takeIf { '#' in it }?.substringAfterLast('#') ?: ""
                if (
                    hash40.matches(revision) &&
                        !revision.equals(revisionHash, true)
                ) {
                  return fail("CONFLICT")
                }
                "$requested|${revisionHash.lowercase(Locale.ROOT)}"
              }
              else -> return fail("UNSUPPORTED")
            }
        // Only registry results are pinned to the requested version here; for git the version
        // comes from the resolution output.
        val expectedVersion = if (source == "registry") requested else null

        val resolutionPath =
            unityRoot.resolve(
                "Library/PackageManager/projectResolution.json"
            )
        // When this file exists every outcome is decided inside this block: its projectPath must
        // be this project's Packages folder and exactly one output must name the package.
        if (Files.exists(resolutionPath)) {
          val resolution = read(resolutionPath)
          val projectPath =
              text(obj(resolution?.get("context"))?.get("projectPath"))
          val outputs = obj(resolution?.get("outputs"))
          if (
              projectPath == null ||
                  !same(Path.of(projectPath), packages) ||
                  outputs == null
          ) {
            return fail("CONFLICT")
          }
          val matches =
              outputs.entrySet().filter {
                text(obj(it.value)?.get("name")) == name
              }
          if (matches.size > 1) return fail("AMBIGUOUS")
          if (matches.isEmpty()) return fail("RESOLUTION_PENDING")
          val selected = matches.single()
          val output = obj(selected.value) ?: return fail("CONFLICT")
          if (
              selected.key != "${name}@$requested" ||
                  text(output.get("source")) != source ||
                  (expectedVersion != null &&
                      text(output.get("version")) != expectedVersion)
          ) {
            return fail("CONFLICT")
          }
          val fingerprint = text(output.get("fingerprint"))?.lowercase(Locale.ROOT)
          val resolvedPath = text(output.get("resolvedPath"))
          if (fingerprint == null || !hash40.matches(fingerprint) || resolvedPath == null) {
            return fail("RESOLUTION_PENDING")
          }
          // For git the fingerprint must equal the locked hash ignoring case; for registry a
          // recorded registry url, when present, must equal the lock's url.
          if (
              source == "git" &&
                  fingerprint !=
                      text(entry.get("hash"))?.lowercase(Locale.ROOT)
          ) {
            return fail("CONFLICT")
          }
          if (
              source == "registry" &&
                  text(
                          output.get("registry")
                              ?.takeIf { it.isJsonObject }
                              ?.asJsonObject
                              ?.get("url")
                      )
                      ?.trimEnd('/')
                      ?.let { url ->
                        url != text(entry.get("url"))?.trimEnd('/')
                      } == true
          ) {
            return fail("CONFLICT")
          }
          // The resolved copy must live in the project's package cache
          val root = full(Path.of(resolvedPath))
          // The folder must sit directly in Library/PackageCache and be named name@ plus the first
          // 12 fingerprint characters, e.g. com.nool.framework@0123456789ab.
          if (!same(root.parent, unityRoot.resolve("Library/PackageCache")) ||
              root.fileName.toString() !=
                  "${name}@${fingerprint.take(12)}"
          ) {
            return fail("CONFLICT")
          }
          return active(
              root,
              name,
              source,
              "$sourceIdentity|$fingerprint",
              expectedVersion = expectedVersion ?: text(output.get("version"))
          )
        }
        // Without a resolution file only registry packages are sought, in a cache folder named
        // name@version; git requests and a missing folder end as RESOLUTION_PENDING.
        if (source == "registry") {
          val root =
              unityRoot.resolve("Library/PackageCache/${name}@$requested")
          if (
              Files.exists(root.resolve("package.json"))
          ) {
            return active(
                root,
                name,
                source,
                "$sourceIdentity|$requested",
                expectedVersion = requested
            )
          }
        }
        fail("RESOLUTION_PENDING")
      }.getOrElse { fail("METADATA_INVALID") }
}
