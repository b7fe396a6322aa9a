/*
 * Kinds of audio source an ADC channel can take, each with a numeric id; the ids are not
 * contiguous (1 to 3, 201, 203, 205, 601).
 */
package com.dorlatro.api.rmm.jmx;

public enum AdcSourceType
  {
  AUDIO(1), AUDIO_CONSUMER(2), AUDIO_PRO(3), PSTN(201), PSTN_AUS(203), PSTN_USA(205), TWOWAY(601);
                                                                                       
  private int id;

  private AdcSourceType(int id)
    {
    this.id = id;
    }

  public int getId()
    {
    return id;
    }

  /**
   * Returns null for any id not listed, such as 4 or 202.
   */
  public static AdcSourceType valueOf(int i)
    {
    switch (i)
      {
      case 1:
        return AUDIO;

      case 2:
        return AUDIO_CONSUMER;

      case 3:
        return AUDIO_PRO;

      case 201:
        return PSTN;

      case 203:
        return PSTN_AUS;

      case 205:
        return PSTN_USA;

      case 601:
        return TWOWAY;

      default:
        return null;
      }
    }
  }
