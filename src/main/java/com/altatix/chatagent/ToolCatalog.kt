package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import org.apache.lucene.analysis.en.EnglishAnalyzer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StringField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.BoostQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.TermQuery
import org.apache.lucene.store.ByteBuffersDirectory

/**
 * In-memory lexical index over a catalog of tools: name, aliases, title and
 * description, with per-field boosts name 3 / aliases 3 / title 2 / description 1.
 * Query terms are combined as `SHOULD` clauses, so extra words in a query do not
 * collapse it to zero matches. Aliases are optional; without them that field is
 * empty. A query matching nothing returns nothing, and an exact (case-insensitive)
 * tool-name token is reported as [ToolHit.named]. Results are restricted to the
 * eligible tool names passed to [search].
 */
class ToolCatalog(tools: List<AgentTool>, aliases: Map<String, List<String>> = emptyMap()) : AutoCloseable {
  /** Shared so indexing and the internal [analyze] tokenise identically. */
  private val analyzer = EnglishAnalyzer()
  private val directory = ByteBuffersDirectory()
  private val byName = tools.associateBy { it.name }
  private val byLowerName = tools.associateBy { it.name.lowercase() }

  /** fieldName -> the indexed token vocabulary, to skip query terms no document
   * can ever match (otherwise an unknown word still scans the posting list). */
  private val vocabulary: Map<String, Set<String>>
  private val reader: DirectoryReader
  private val searcher: IndexSearcher

  init {
    // `associateBy` keeps one entry per key, so a shorter map means a duplicate name.
    require(byName.size == tools.size) { "Two tools share a name" }
    val collected = FIELDS.keys.associateWith { HashSet<String>() }
    // EnglishAnalyzer stems (porter, plus the possessive/stop filters), so
    // inflected forms of a word match each other.
    IndexWriter(directory, IndexWriterConfig(analyzer)).use { writer ->
      for (tool in tools) {
        val fields = mapOf(
          NAME to words(tool.name),
          ALIASES to aliases[tool.name].orEmpty().joinToString(" ") { words(it) },
          TITLE to words(tool.title),
          DESCRIPTION to words(tool.description),
        )
        writer.addDocument(
          Document().also {
            // StringField is not tokenised, so the exact tool name is stored for lookup.
            it.add(StringField(ID, tool.name, Field.Store.YES))
            for ((field, text) in fields) {
              it.add(TextField(field, text, Field.Store.NO))
              // The same analyzer as indexing is used here, so the vocabulary holds exactly the
              // indexed terms.
              collected.getValue(field) += analyze(text)
            }
          },
        )
      }
    }
    vocabulary = collected
    // The reader opens after the writer is closed, so it sees every added document.
    reader = DirectoryReader.open(directory)
    searcher = IndexSearcher(reader)
  }

  /** Number of tools in the catalog. */
  val size: Int get() = byName.size

  fun search(query: String, eligible: Set<String>, limit: Int): ToolMatches {
    // An empty catalog also returns early, because a Lucene search needs a result count of at
    // least 1.
    if (limit < 1 || byName.isEmpty()) return ToolMatches.NONE
    // Example: " `Search_Web` " becomes "search_web".
    val trimmed = query.trim().trim('`', '"', '\'').lowercase()
    // A query that EXACTLY names an eligible tool always returns it alone, tagged
    // as a name hit.
    byLowerName[trimmed]?.takeIf { it.name in eligible }?.let { return ToolMatches(listOf(ToolHit(it, Float.MAX_VALUE, named = true))) }

    // A capitalised/underscored token naming an eligible tool inside a sentence is
    // an exact name hit, just like the whole-query case above.
    val named = NAME_LIKE.findAll(query)
      .mapNotNull { byLowerName[it.value.lowercase()]?.name }
      .filter { it in eligible }
      .toSet()

    val scored = scores(analyze(words(query)))
    val hits = ((scored.keys + named).filter { it in eligible })
      .map { ToolHit(byName.getValue(it), scored[it] ?: 0f, named = it in named) }
      // Named hits first, then by relevance score, then by tool name.
      .sortedWith(compareByDescending<ToolHit> { it.named }.thenByDescending { it.score }.thenBy { it.tool.name })
    // The second value counts the hits cut off by `limit`.
    return ToolMatches(hits.take(limit), maxOf(0, hits.size - limit))
  }

  /** Summed relevance per tool over the query terms present in the vocabulary.
   * All clauses are SHOULD, so no single term is required to match. */
  private fun scores(terms: Set<String>): Map<String, Float> {
    val clauses = terms
      .flatMap { term -> FIELDS.filter { (field, _) -> term in vocabulary.getValue(field) }.map { (field, boost) -> BoostQuery(TermQuery(Term(field, term)), boost) } }
    if (clauses.isEmpty()) return emptyMap()
    val maxClauses = IndexSearcher.getMaxClauseCount().coerceAtLeast(1)
    val scores = HashMap<String, Float>()
    val stored = searcher.storedFields()
    // Lucene rejects a BooleanQuery with more clauses than the max clause count, so the clauses
    // run in chunks and each tool's scores are added across chunks. The floor of 1 keeps `chunked`
    // from receiving a non-positive size.
    for (chunk in clauses.chunked(maxClauses)) {
      val query = BooleanQuery.Builder().also { for (clause in chunk) it.add(clause, BooleanClause.Occur.SHOULD) }.build()
      // Asking for `byName.size` hits returns every matching document. That count is at least 1
      // because `search` returns early on an empty catalog.
      for (hit in searcher.search(query, byName.size).scoreDocs)
        // The stored ID field is what maps a Lucene doc number back to a tool name.
        scores.merge(stored.document(hit.doc).get(ID), hit.score, Float::plus)
    }
    return scores.filterValues { it > 0f }
  }

  /**
   * Any field name works here, because EnglishAnalyzer applies the same chain to every field. The
   * reset/incrementToken/end order is the TokenStream protocol, and `use` closes the stream.
   */
  private fun analyze(text: String): Set<String> = analyzer.tokenStream(DESCRIPTION, text).use {
    val term = it.addAttribute(CharTermAttribute::class.java)
    it.reset()
    buildSet { while (it.incrementToken()) add(term.toString()) }.also { _ -> it.end() }
  }

  override fun close() {
    reader.close()
    directory.close()
    analyzer.close()
  }

  companion object {
    private const val ID = "id"
    private const val NAME = "name"
    private const val ALIASES = "aliases"
    private const val TITLE = "title"
    private const val DESCRIPTION = "description"

    /** Per-field boosts (3/3/2/1). */
    private val FIELDS = linkedMapOf(NAME to 3f, ALIASES to 3f, TITLE to 2f, DESCRIPTION to 1f)

    private val NAME_LIKE = Regex("[A-Za-z][A-Za-z0-9_-]*")
    private val CAMEL = Regex("(?<=[a-z0-9])(?=[A-Z])")
    private val JOINERS = Regex("[_\\-./]+")

    /**
     * Example: "getUserName" becomes "get User Name" and "send_email.v2" becomes "send email v2".
     */
    internal fun words(text: String) = CAMEL.replace(text, " ").replace(JOINERS, " ")
  }
}
