package o;

/**
 * Look-up of the SDK's hidden runtime classes (called by ExtractorException, ExtractionResult,
 * Image and MatcherTemplateInfo). The table it resolves from is not in the tree, so no key
 * resolves: every look-up fails.
 */
public final class replaceRegionSubtagIfNeeded {

    public static Object write(int index, char flags, int key) {
        throw new TypeNotPresentException("hidden class " + index + "/" + (int) flags + "/" + key, null);
    }
}
