/*
 * Packs a date and time into a five-byte bit field and unpacks it again. The fields in order are
 * month (4 bits), day (5), year (7), hour (5), minute (6) and second (6), and the last seven bits
 * stay zero. The parsing constructor and asBytes use the same bit positions, and the setters keep
 * each value within range.
 */
package com.dorlatro.protocol.otar.kmm;

public class OtarDateTimeBlock
{
    private static final int PACKET_LEN = 5;
    
    private int month;
    private int day;
    private int year;
    
    private int hour;
    private int minute;
    private int second;
    
    /**
     * Parsing checks only that five bytes remain from offset and does not range-check the values
     * it decodes.
     */
    public OtarDateTimeBlock(byte[] rawBytes, int offset) throws OtarKmmException
    {
        if(rawBytes.length - offset < PACKET_LEN)
        {
            throw(new OtarKmmException("Not enough bytes in buffer - is it an OTAR Date/Time block?"));
        }
        
        int byteIdx = offset;
        
        month = ((rawBytes[byteIdx] & 0xf0) >> 4) & 0xff;
        // Day spans two bytes: four low bits of the first byte and the top bit of the next.
        // Shifting right then masking with 0x01 drops the sign extension of negative bytes.
        // Example: 0x38 0x98 gives month 3, day 8 << 1 + 1 = 17, year 0x18 = 24.
        day   = ((rawBytes[byteIdx] & 0x0f) << 1) + ((rawBytes[byteIdx+1] >> 7) & 0x01);
        year  =   rawBytes[byteIdx+1] & 0x7f;
        
        byteIdx += 2;
        
        hour   = ((rawBytes[byteIdx]   & 0xf8) >> 3) & 0xff;
        // Minute takes the low three bits of the hour byte and the top three bits of the next
        // byte. Example: 0x6D 0xAF gives hour 13 and minute 5 << 3 + 5 = 45.
        minute = ((rawBytes[byteIdx]   & 0x07) << 3) +
                 ((rawBytes[byteIdx+1] & 0xe0) >> 5) & 0xff;
        // Second takes five low bits of one byte and the top bit of the last byte. With 0xAF 0x00
        // this gives 15 << 1 + 0 = 30.
        second = ((rawBytes[byteIdx+1] & 0x1f) << 1) +
                 ((rawBytes[byteIdx+2] >> 7) & 0x01) & 0xff;
    }
    
    /**
     * Defaults to month 1, day 1, year 70, 00:00:00.
     */
    public OtarDateTimeBlock()
    {
        month = 1;
        day = 1;
        year = 70;
        
        hour = 0;
        minute = 0;
        second = 0;
    }
    
    public int size()
    {
        return(PACKET_LEN);
    }
    
    public byte[] asBytes() throws OtarKmmException
    {
        byte[] bb = new byte[size()];
        
        int byteIdx = 0;
        
        // Day's high four bits go into the low nibble under the month. Month 3, day 17 gives 0x30
        // + 8 = 0x38.
        bb[byteIdx]   = (byte)((month << 4) + ((day & 0x1e) >> 1) & 0xff);
        bb[byteIdx+1] = (byte)(((day & 0x01) << 7) + year & 0xff);
        
        byteIdx += 2;
        
        // Hour 13, minute 45 gives 104 + 5 = 0x6D. Minute's low bits 5 and second 30 then give
        // 0xA0 + 15 = 0xAF.
        bb[byteIdx]   = (byte)((hour << 3) + ((minute & 0x38) >> 3) & 0xff);
        bb[byteIdx+1] = (byte)(((minute & 0x07) << 5) + ((second & 0x3e) >> 1) & 0xff);
        // Only the lowest bit of second is stored here. The remaining seven bits stay zero.
        bb[byteIdx+2] = (byte)(((second & 0x01) << 7) & 0xff);
        
        return(bb);
    }

    public int getMonth()
    {
        return month;
    }

    public void setMonth(int month)
    {
        if(month < 1 || month > 12)
        {
            throw(new IllegalArgumentException("Accepting months between 1 and 12"));
        }
        
        this.month = month;
    }

    public int getDay()
    {
        return day;
    }

    public void setDay(int day)
    {
        if(day < 1 || day > 31)
        {
            throw(new IllegalArgumentException("Accepting days between 1 and 31"));
        }
        
        this.day = day;
    }

    public int getYear()
    {
        return year;
    }

    public void setYear(int year)
    {
        // The limit of 99 fits the seven bits that year occupies.
        if(year < 0 || year > 99)
        {
            throw(new IllegalArgumentException("Accepting years between 0 and 99"));
        }
        
        this.year = year;
    }

    public int getHour()
    {
        return hour;
    }

    public void setHour(int hour)
    {
        if(hour < 0 || hour > 23)
        {
            throw(new IllegalArgumentException("Accepting hours between 0 and 23"));
        }
        
        this.hour = hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public void setMinute(int minute)
    {
        if(minute < 0 || minute > 59)
        {
            throw(new IllegalArgumentException("Accepting minutes between 0 and 59"));
        }
        
        this.minute = minute;
    }

    public int getSecond()
    {
        return second;
    }

    public void setSecond(int second)
    {
        if(second < 0 || second > 59)
        {
            throw(new IllegalArgumentException("Accepting second between 0 and 59"));
        }
        
        this.second = second;
    }    
}
