package text;

/** The same hidden-string helper as {@link app.text.StringDecoder}, under the name this package's callers import. */
public final class StringDecoder extends app.text.StringDecoder {
}
