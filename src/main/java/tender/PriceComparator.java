/*
 * Orders items by unit or total price, chosen at construction, using FileExtensions.parsePrice; a
 * null result counts as unpriced.
 */
package tender;

import java.util.Comparator;

/**
 * Compares items by unit or total price.
 * Unpriced items sort last in either direction.
 */
public final class PriceComparator implements Comparator<ArchiveItem> {

    public final boolean useUnitPrice;
    public final boolean descending;

    public PriceComparator(boolean useUnitPrice, boolean descending) {
        this.useUnitPrice = useUnitPrice;
        this.descending = descending;
    }

    @Override
    public final int compare(ArchiveItem a, ArchiveItem b) {
        Double pa = FileExtensions.parsePrice(useUnitPrice ? a.unitPrice : a.totalPrice);
        Double pb = FileExtensions.parsePrice(useUnitPrice ? b.unitPrice : b.totalPrice);
        if (pa == null || pb == null) {
            // Example: unpriced a against priced b gives 1, so a goes after b; two unpriced items
            // give 0. Returning before the direction check keeps unpriced items last when sorting
            // descending.
            return pa == null ? (pb == null ? 0 : 1) : -1;
        }
        return descending ? Double.compare(pb, pa) : Double.compare(pa, pb);
    }
}
