/*
 * Declares span and label lookups for a list position.
 */
package sys.social.clubhouseun.imageloader;

public interface SectionLabels {

    int getSpan(int position);

    String getLabel(int position, int margin);
}
