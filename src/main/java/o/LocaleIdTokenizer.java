package o;

/**
 * Look-up of the SDK's hidden runtime classes (called by fphiwidgetcore.WidgetResourceManager to
 * open its resource asset). The table it resolves from is not in the tree, so no key resolves:
 * every look-up fails.
 */
public final class LocaleIdTokenizer {

    public static Object read(int index, char flags, int key) {
        throw new TypeNotPresentException("hidden class " + index + "/" + (int) flags + "/" + key, null);
    }
}
