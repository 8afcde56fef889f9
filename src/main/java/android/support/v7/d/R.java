package android.support.v7.d;

public final class R
{
  public static final class styleable
  {
    public static final int[] RecyclerView = { 16842948, 2130772187, 2130772188, 2130772189, 2130772190 };

    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_layoutManager = 1;
    public static final int RecyclerView_reverseLayout = 3;

    public static final int RecyclerView_spanCount = 2;
    public static final int RecyclerView_stackFromEnd = 4;

  }
}
