package com.Talvilin.Syntax;

/**
 * A StyledDocument that colours its text in one of the highlight styles. The highlighting is the
 * ostermiller-syntax library's HighlightedDocument; this is its name in the project.
 */
public class HighlightedDocument extends com.Ostermiller.Syntax.HighlightedDocument {
}
