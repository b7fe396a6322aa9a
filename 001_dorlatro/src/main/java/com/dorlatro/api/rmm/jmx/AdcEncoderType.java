/*
 * Audio encoders an ADC channel can use, each tied to a numeric id.
 */
package com.dorlatro.api.rmm.jmx;

public enum AdcEncoderType
  {
  PCM16(1), G711U(2), G711A(3);
  
  private int id;
  
  private AdcEncoderType(int id)
    {
    this.id = id;
    }
  
  public int getId()
    {
    return id;
    }
  
  /**
   * Maps ids 1 to 3 back to their encoder; any other id returns null.
   */
  public static AdcEncoderType valueOf(int i)
    {
    switch (i)
      {
      case 1:
        return PCM16;
        
      case 2:
        return G711U;
        
      case 3:
        return G711A;
        
      default:
        return null;
      }
    }
  }
