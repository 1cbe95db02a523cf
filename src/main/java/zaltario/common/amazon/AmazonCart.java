package zaltario.common.amazon;

/**
 * Empty class with no fields or methods, holding no state.
 */
public class AmazonCart
{
}
