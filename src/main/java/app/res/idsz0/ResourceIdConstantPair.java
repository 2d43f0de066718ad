/*
 * Two public compile-time constant resource ids, grouped in one final class.
 */
package app.res.idsz0;

public final class ResourceIdConstantPair {
  // Android resource ids
  public static final int firstResId = 2131296810;

  /**
   * Being a constant expression, this value is inlined into referencing classes.
   */
  public static final int secondResId = 2131296949;
}
