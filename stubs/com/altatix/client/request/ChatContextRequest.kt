// Stand-in for the maker's com.altatix.client.request module, which no registry serves: only the
// members this library calls.
package com.altatix.client.request

/** What the chat sends beside the question: the skills already switched on. */
data class ChatContextRequest(val skills: List<String>? = null)
