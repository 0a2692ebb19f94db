/*
 * Adds nothing to DataLoaderBase; AppUtilities.loadData creates one for each call.
 */
package app.bridge;

import app.rewards.DataLoaderBase;

public final class DataLoader extends DataLoaderBase {
}
