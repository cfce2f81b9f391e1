// Stand-in for the maker's com.altatix.client module, which no registry serves: only the members this
// library calls.
package com.altatix.client

import tools.jackson.databind.json.JsonMapper

object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()
}
