/*
 * Holds three string lists read from a JSON object's "matches", "contains" and "startsWith"
 * arrays. JsonUtils converts them once in the constructor, and the getters mark the stored lists
 * as nullable.
 */
package com.talbemex.dms.imported.rules;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchCriteria {
    private List<String> matches;
    private List<String> startsWith;
    private List<String> contains;

    /**
     * RulesParser calls this only when the criterion's field is present, so the object passed in
     * is never null.
     */
    MatchCriteria(@NonNull JSONObject matchCriteria) {
        JSONArray jMatches = JsonUtils.getJSONArray("matches", matchCriteria);
        JSONArray jContains = JsonUtils.getJSONArray("contains", matchCriteria);
        JSONArray jStartsWith = JsonUtils.getJSONArray("startsWith", matchCriteria);

        this.matches = JsonUtils.toStringList(jMatches);
        this.contains = JsonUtils.toStringList(jContains);
        this.startsWith = JsonUtils.toStringList(jStartsWith);
    }

    @Nullable
    public List<String> getMatches() {
        return matches;
    }

    @Nullable
    public List<String> getContains() {
        return contains;
    }

    @Nullable
    public List<String> getStartsWith() {
        return startsWith;
    }
}
