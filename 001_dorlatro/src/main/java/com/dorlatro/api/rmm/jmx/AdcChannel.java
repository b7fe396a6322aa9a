/*
 * Holds one ADC channel's settings: an enabled flag, source type and id, encoder, and high and low
 * thresholds with their timers. A channel can be built field by field or from an eight-field
 * semicolon-separated string, and toString writes that same layout. Parsing and printing match on
 * the enabled flag, enum names and the literal "null" source id, so a printed channel parses back,
 * provided the source id itself holds no semicolon.
 */
package com.dorlatro.api.rmm.jmx;

import java.beans.ConstructorProperties;

public class AdcChannel
  {
  private static final String SEPARATOR = ";";
  
  private boolean enabled;
  private AdcSourceType sourceType;
  private String sourceId;
  private AdcEncoderType encoder;
  private float highThreshold;
  private long highThresholdTimer;
  private float lowThreshold;
  private long lowThresholdTimer;

  /**
   * These names let the JMX MXBean framework rebuild an AdcChannel from composite data by matching
   * each item name to a constructor parameter in this order.
   */
  @ConstructorProperties({
    "enabled",
    "sourceType",
    "sourceId",
    "encoder",
    "highThreshold",
    "highThresholdTimer",
    "lowThreshold",
    "lowThresholdTimer",
    })
  public AdcChannel(
    boolean enabled,
    AdcSourceType sourceType,
    String sourceId,
    AdcEncoderType encoder,
    float highThreshold,
    long highThresholdTimer,
    float lowThreshold,
    long lowThresholdTimer
    )
    {
    setEnabled(enabled);
    setSourceType(sourceType);
    setSourceId(sourceId);
    setEncoder(encoder);
    setHighThreshold(highThreshold);
    setHighThresholdTimer(highThresholdTimer);
    setLowThreshold(lowThreshold);
    setLowThresholdTimer(lowThresholdTimer);
    }

  public AdcChannel(String csvValue)
    {
    // Rejects a null or empty string before splitting.
    if (csvValue == null || "".compareTo(csvValue) == 0)
      {
      throw new IllegalArgumentException("Specify ADC channel values as CSV string");
      }

    // String.split drops trailing empty fields, so an input ending in empty fields yields fewer
    // than eight parts and is rejected. For example "true;AUDIO;null;PCM16;0.5;1000;0.1;2000"
    // gives exactly eight.
    String[] values = csvValue.split(SEPARATOR);
    if (values.length != 8)
      {
      throw new IllegalArgumentException("Invalid CSV value for an ADC channel: "
          + csvValue);
      }
    
    // Accepts "true" or "yes" in any letter case; any other text, including " true" with a space,
    // silently means disabled rather than an error.
    boolean b = Boolean.parseBoolean(values[0]);
    if (!b)
      {
      b = "yes".equalsIgnoreCase(values[0]);
      }
    setEnabled(b);
    
    // This is the enum's built-in name lookup, not valueOf(int); an unknown or untrimmed name
    // throws IllegalArgumentException.
    setSourceType(AdcSourceType.valueOf(values[1]));
    
    // The trimmed literal "null" maps back to a null id, mirroring how toString prints a missing
    // id.
    if ("null".equals(values[2].trim()))
      {
      setSourceId(null);
      }
    else
      {
      setSourceId(values[2].trim());
      }
    
    setEncoder(AdcEncoderType.valueOf(values[3]));
    
    // Wraps the parse error with the whole input string. The four numeric fields follow the same
    // pattern.
    try
      {
      setHighThreshold(Float.parseFloat(values[4]));
      }
    catch (NumberFormatException e)
      {
      throw new IllegalArgumentException("Invalid high threshold: "
          + csvValue, e);
      }
    
    try
      {
      setHighThresholdTimer(Long.parseLong(values[5]));
      }
    catch (NumberFormatException e)
      {
      throw new IllegalArgumentException("Invalid high threshold timer: "
          + csvValue, e);
      }
    
    try
      {
      setLowThreshold(Float.parseFloat(values[6]));
      }
    catch (NumberFormatException e)
      {
      throw new IllegalArgumentException("Invalid low threshold: "
          + csvValue, e);
      }
    
    try
      {
      setLowThresholdTimer(Long.parseLong(values[7]));
      }
    catch (NumberFormatException e)
      {
      throw new IllegalArgumentException("Invalid low threshold timer: "
          + csvValue, e);
      }
    }
  
  @Override
  public String toString()
    {
    // Expects sourceType and encoder to be set. Output matches the parser's layout, e.g.
    // "true;AUDIO;null;PCM16;0.5;1000;0.1;2000".
    return enabled
        + SEPARATOR
        + sourceType.name()
        + SEPARATOR
        + (sourceId == null ? "null" : sourceId)
        + SEPARATOR
        + encoder.name()
        + SEPARATOR
        + highThreshold
        + SEPARATOR
        + highThresholdTimer
        + SEPARATOR
        + lowThreshold
        + SEPARATOR
        + lowThresholdTimer;
    }
  
  public boolean isEnabled()
    {
    return enabled;
    }
  
  public void setEnabled( boolean b)
    {
    enabled = b;
    }
  
  public AdcSourceType getSourceType()
    {
    return sourceType;
    }
  
  public void setSourceType(AdcSourceType type)
    {
    sourceType = type;
    }
  
  public String getSourceId()
    {
    return sourceId;
    }
  
  public void setSourceId(String id)
    {
    sourceId = id;
    }

  public AdcEncoderType getEncoder()
    {
    return encoder;
    }
  
  public void setEncoder(AdcEncoderType _encoder)
    {
    encoder = _encoder;
    }
  
  public float getHighThreshold()
    {
    return highThreshold;
    }
  
  public void setHighThreshold(float f)
    {
    highThreshold = f;
    }
  
  public long getHighThresholdTimer()
    {
    return highThresholdTimer;
    }
  
  public void setHighThresholdTimer(long l)
    {
    highThresholdTimer = l;
    }

  public float getLowThreshold()
    {
    return lowThreshold;
    }
  
  public void setLowThreshold(float f)
    {
    lowThreshold = f;
    }
  
  public long getLowThresholdTimer()
    {
    return lowThresholdTimer;
    }
  
  public void setLowThresholdTimer(long l)
    {
    lowThresholdTimer = l;
    }
  }
