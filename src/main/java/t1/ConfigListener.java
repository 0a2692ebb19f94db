package t1;

/** Listener for configuration changes, registered through ConfigManager.addListener. */
public interface ConfigListener {
}
