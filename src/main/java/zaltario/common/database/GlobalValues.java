/*
 * Declares an empty class with no fields or methods.
 */
package zaltario.common.database;

public class GlobalValues
{
}
