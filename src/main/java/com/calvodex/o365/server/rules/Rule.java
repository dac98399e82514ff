package com.calvodex.o365.server.rules;

/**
 * A condition on a row that decides whether a child REST request runs for it.
 */
public class Rule {
}
