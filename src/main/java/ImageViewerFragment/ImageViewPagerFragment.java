/*
 * Declares an empty class with no fields or methods.
 */
package ImageViewerFragment;

public class ImageViewPagerFragment {}
