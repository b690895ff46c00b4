package app.settings;

/** Settings kept by DataCollectionState. */
public class Settings {
}
