package app.location;

/** The API-action helpers of {@link actions.ApiActionFiles}, under the name this package's callers import. */
public final class ApiActionFiles extends actions.ApiActionFiles {
}
