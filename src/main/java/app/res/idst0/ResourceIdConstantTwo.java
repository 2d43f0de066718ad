package app.res.idst0;

/**
 * The value is inlined into callers at compile time; changing it needs their recompilation.
 */
public final class ResourceIdConstantTwo {
  // Android resource id
  public static final int resId = 2131296988;
}
