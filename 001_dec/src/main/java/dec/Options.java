package dec;

//simple container class for one validation option of a declaration type

public class Options
{
  /**
   * A long, so several options' bits can be combined for useOptions.
   */
  public long _option;                       //bitul optiunii, valoarea primita de useOptions
  public String _text;                       //descrierea optiunii
}
