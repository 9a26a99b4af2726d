/*
 * Merges new strings into a list of strings under replaceable rules. Each existing value is tied
 * to the matcher of the first rule that recognises it. An added string that such a matcher accepts
 * replaces that value through the rule's replace method. A string caught by a skip rule is
 * dropped, and any other string is appended or ignored according to the no-match setting.
 * Substitutor holds the working copy and recomputes the matches after every added string.
 */
package com.nordedex.iseek.application.vmoptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class Substitution {
    public static interface StringMatcher {
        public boolean matches(String str);
    }
    public static interface ListMatcher {
        public boolean matches(String str, List<String> list);
    }
    public static interface Rule {
        /**
         * Null means the rule does not apply to this value. Otherwise the returned matcher decides
         * which added strings this value absorbs.
         */
        @Nullable StringMatcher matcherFor(String str);
        String replace(String str, String newValue);
    }

    private final List<Rule> rules;
    private final List<ListMatcher> skipRules;
    private final NoMatchingRuleBehaviour noMatchBehaviour;

    public static enum NoMatchingRuleBehaviour {
        IGNORE_STRING,
        ADD_STRING
    }

    /**
     * The default skip rule drops a new string that is already present verbatim. With no rule
     * matching, adding "a" to ["a"] leaves ["a"], while adding "b" gives ["a","b"].
     */
    public Substitution(List<Rule> rules) {
        this(
                rules,
                Collections.singletonList(containsMatcher)
        );
    }

    public Substitution(List<Rule> rules, List<ListMatcher> skipRules) {
        this(
                rules,
                skipRules,
                NoMatchingRuleBehaviour.ADD_STRING
        );
    }
    /**
     * The rules list is copied, but skipRules is kept as the caller's own list.
     */
    public Substitution(List<Rule> rules, List<ListMatcher> skipRules, NoMatchingRuleBehaviour noMatchBehaviour) {
        this.rules = new ArrayList<Rule>(rules);
        this.skipRules = skipRules;
        this.noMatchBehaviour = noMatchBehaviour;
    }

    public Substitutor substitute(List<String> values) {
        return this.new Substitutor(values);
    }

    public class Substitutor {
        private List<String> values;
        /**
         * RuleKey keeps Object identity equality, so each matched value gets its own entry.
         * LinkedHashMap keeps the order of the values, so when several entries accept a new
         * string, the earliest value wins.
         */
        private Map<Substitutor.RuleKey, Integer> ruleMatches = new LinkedHashMap<Substitutor.RuleKey, Integer>();

        private Substitutor(List<String> values) {
            this.values = new ArrayList<String>(values);
            recomputeMatches();
        }

        private void recomputeMatches() {
            ruleMatches.clear();

            for(int i = 0; i < values.size(); i++) {
                String value = values.get(i);
                for(Rule rule : rules) {
                    StringMatcher matcher = rule.matcherFor(value);
                    if(matcher != null) {
                        ruleMatches.put(new RuleKey(matcher, rule), i);
                        break;
                    }
                }
            }
        }

        public void addStrings(List<String> newValues) {
            for(String newValue : newValues) {
                boolean matched = false;
                for(Map.Entry<RuleKey, Integer> match : ruleMatches.entrySet()) {
                    StringMatcher matcher = match.getKey().matcher;
                    Rule rule = match.getKey().rule;
                    if(matcher.matches(newValue)) {
                        int index = match.getValue();
                        String oldValue = values.get(index);
                        String replacement = rule.replace(oldValue, newValue);
                        values.set(index, replacement);
                        matched = true;
                        break;
                    }
                }

                // Skip rules run even after a replacement and see the updated values; they only
                // stop appending.
                for(ListMatcher skipRule : skipRules) {
                    if(skipRule.matches(newValue, values)) {
                        matched = true;
                        break;
                    }
                }
                if(!matched && noMatchBehaviour == NoMatchingRuleBehaviour.ADD_STRING) {
                    values.add(newValue);
                }
                // Recomputed after each string, so the indices and matchers reflect replacements
                // and appends before the next string is handled.
                recomputeMatches();
            }
        }

        public List<String> getValues() {
            return new ArrayList<String>(values);
        }

        private class RuleKey {
            public final StringMatcher matcher;
            public final Rule rule;

            private RuleKey(StringMatcher matcher, Rule rule) {
                this.matcher = matcher;
                this.rule= rule;
            }
        }
    }

    public static ListMatcher containsMatcher = new ListMatcher() {
        public boolean matches(String str, List<String> list) {
            for(String listStr : list) {
                if(listStr.equals(str)) {
                    return true;
                }
            }
            return false;
        }
    };
}
