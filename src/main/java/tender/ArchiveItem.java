/*
 * Plain mutable holder with empty-string defaults, so readers can append to its texts without null
 * checks.
 */
package tender;

/**
 * One entry of a bill of quantities as the readers fill it. {@code type} is "11" for a category,
 * "20" for a remark and "21" for an item; texts are never null, only {@code id} may be. Equality
 * stays identity.
 */
public class ArchiveItem {
    public String type = "";
    /**
     * The readers shown never set id, so it stays null for their items.
     */
    public String id;
    public String number = "";
    public String displayNumber = "";
    public String shortText = "";
    public String longText = "";
    public String quantity = "";
    public String unitPrice = "";
    public String totalPrice = "";
}
