/*
 * Gives an item's long id and its name; Filter implements it.
 */
package zaltario.common.entity;

public interface IdNameItem {
    long GetId();
    String GetName();
}
