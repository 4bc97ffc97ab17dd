/*
 * Collects binary frames from five characteristic streams and decodes them into nullable readings.
 * accept is the single entry point: it updates that field's counters and hands the payload to
 * decode. decode first clears that field's readings, so a rejected frame leaves nulls rather than
 * stale values. snapshot and report both read the same shared fields, one as an ordered map and
 * one as a text summary. Each therefore reflects whatever the most recent frame of each kind
 * produced.
 */
package dev.estero.daywatch;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class Telemetry {
    /**
     * These constants index fields, and the same values select the decode cases, so the array
     * order and the switch must stay aligned.
     */
    static final int LEVEL = 0, TEMPS = 1, CELLS = 2, STATE = 3, CHARGER = 4;
    final Field[] fields = {new Field("6000", "6004"), new Field("6000", "6005"),
            new Field("6000", "6007"), new Field("1000", "1002"), new Field("5000", "5001")};
    final boolean extended;
    /**
     * frames counts every accepted call and good counts only those that decoded; chargerWords
     * keeps the eight raw words of the last charger frame that passed the type check.
     */
    int frames, good; private int[] chargerWords;
    Integer soc, maxPowerW, tempMask, tempCount, alertBits, faultBits, chargerTypeRaw, limitPct;
    Boolean charging, plugged, on;
    Double packV, deltaMv, reportedA; Double[] cells, temps;

    Telemetry() { this(false); }
    Telemetry(boolean extended) { this.extended = extended; }
    /**
     * Reads an unsigned little-endian 16-bit value: bytes 0x34,0x12 give 0x1234 = 4660. offset+1
     * must be inside data.
     */
    static int word(byte[] data, int offset) {
        return (data[offset] & 255) | (data[offset+1] & 255) << 8;
    }

    /**
     * Arrival time and length are recorded before decoding, so a null payload still counts as a
     * received frame of 0 bytes, which every length check then rejects.
     */
    void accept(int index, byte[] data, long now) {
        Field field = fields[index]; frames++; field.count++; field.at = now;
        field.bytes = data == null ? 0 : data.length; field.valid = decode(index, data, field.bytes);
        if (field.valid) good++; else field.rejected++;
    }

    private boolean decode(int index, byte[] d, int n) {
        switch (index) {
            // For 2, 4 or 6 byte payloads only the first word is read, and a value above 100 is
            // rejected.
            case LEVEL: soc=null; if (n!=2&&n!=4&&n!=6) return false;
                int s=word(d,0); if (s>100) return false; soc=s; return true;
            case TEMPS: temps=null; tempMask=null; tempCount=null;
                // The payload holds twelve temperature words, a 12-bit mask at byte 24 and a count
                // at byte 26; the number of set mask bits must equal the count, e.g. mask 0x7 with
                // count 3.
                if (n!=27) return false;
                tempMask=word(d,24); tempCount=d[26]&255;
                if(tempMask==0||tempMask>0xfff||Integer.bitCount(tempMask)!=tempCount) return false;
                Double[] next=new Double[12]; int read=0;
                // Only masked slots with raw values up to 1500 are kept, in tenths, so 235 becomes
                // 23.5; every other slot stays null.
                for(int i=0;i<12;i++){int t=word(d,i*2); if((tempMask&(1<<i))!=0&&t<=1500){next[i]=t/10.0;read++;}}
                if(read==0) return false; temps=next; return true;
            case CELLS: packV=null; deltaMv=null; cells=null;
                if(n!=200) return false;
                Double[] values=new Double[100]; int seen=0,lo=Integer.MAX_VALUE,hi=0,sum=0;
                // Words outside 10000 to 50000 are skipped and leave a null slot, so a partly
                // filled frame still decodes.
                for(int i=0;i<100;i++){int v=word(d,i*2); if(v<10000||v>50000) continue;
                    values[i]=v/10.0; seen++; sum+=v; lo=Math.min(lo,v); hi=Math.max(hi,v);}
                if(seen==0)return false; cells=values;
                // The totals need all 100 slots: 100 cells of 36000 sum to 3,600,000, giving packV
                // 360.0, and the spread is (hi-lo)/10.
                if(seen==100){packV=sum/10000.0;deltaMv=(hi-lo)/10.0;}
                return true;
            case STATE: charging=null; plugged=null; on=null; alertBits=null; faultBits=null;
                if(n!=18) return false;
                // The status word at byte 8 is refused when it is all ones or when bit 0 is set
                // without bit 1; charging, plugged and on come from bits 0, 1 and 4.
                int status=word(d,8); if(status==0xffff||(status&3)==1)return false;
                alertBits=word(d,4); faultBits=word(d,6); charging=(status&1)!=0;
                plugged=(status&2)!=0; on=(status&16)!=0; return true;
            case CHARGER: limitPct=null; maxPowerW=null; reportedA=null;
                chargerTypeRaw=null; chargerWords=null;
                // The frame must be 19 or 21 bytes long, and type byte 18 must be 0, 2 or 3.
                if(n!=19&&n!=21)return false; int type=d[18]&255;
                if(type!=0&&type!=2&&type!=3)return false;
                // The raw words are stored before the range checks, so report still prints them
                // when the frame is then rejected.
                chargerWords=new int[8]; for(int i=0;i<8;i++)chargerWords[i]=word(d,i*2);
                int amps=chargerWords[1], power=chargerWords[4], limit=chargerWords[5];
                // Words 1, 4 and 5 are each kept only within their own range; when none survive
                // the frame fails and chargerTypeRaw stays null.
                if(amps<=1000)reportedA=amps/10.0;
                if(power>0&&power<=10000)maxPowerW=power;
                if(limit>0&&limit<=100)limitPct=limit;
                if(reportedA==null&&maxPowerW==null&&limitPct==null)return false;
                chargerTypeRaw=type; return true;
            default: return false;
        }
    }

    Map<String, Object> snapshot(long now, boolean capturing, long remaining) {
        Map<String, Object> out = new LinkedHashMap<>(), fields = new LinkedHashMap<>();
        out.put("active", capturing); out.put("remaining_s", remaining);
        out.put("experimental", true); out.put("extended", extended);
        // probation marks an extended capture that has not yet decoded a single frame.
        out.put("probation", capturing && extended && good == 0);
        out.put("soc", soc); out.put("cells_mv", cells); out.put("pack_v", packV);
        out.put("cell_delta_mv", deltaMv); out.put("temps_c", temps);
        out.put("temp_mask", tempMask); out.put("temp_count", tempCount);
        out.put("charging", charging); out.put("plugged", plugged); out.put("on", on);
        out.put("alert_bits", alertBits); out.put("fault_bits", faultBits);
        out.put("limit_pct", limitPct); out.put("max_power_w", maxPowerW);
        out.put("reported_a", reportedA); out.put("charger_type_raw", chargerTypeRaw);
        // Per-field entries are keyed by characteristic code, in fields array order.
        for (Field field : this.fields) fields.put(field.code, field.snapshot(now, capturing));
        out.put("fields", fields); return out;
    }

    String report(long now) {
        StringBuilder out = new StringBuilder(extended ? "\nExperimental capture, up to 1 h."
                : "\nExperimental 30 s capture.");
        out.append(" Fields are sampled independently. Units and flags are unverified.");
        for (Field field : fields) {
            out.append("\n").append(field.code).append(" registered ")
                    .append(field.registered).append(" | received ").append(field.count)
                    .append(" | rejected ").append(field.rejected);
            // Latest-frame details appear only once that field has received something.
            if (field.count > 0) out.append(" | latest ").append(field.bytes)
                    .append(" bytes, age ").append(field.age(now)).append("s, decoded ")
                    .append(field.valid);
        }
        out.append("\nSOC % ").append(soc).append(" | sum V ").append(packV)
                .append(" | spread mV ").append(deltaMv);
        // cells is non-null only after at least one slot decoded, so lowest and highest always end
        // as valid indexes. The strict comparisons keep the first index on ties, and the printed
        // numbers are one-based.
        if (cells != null) {
            int lowest=-1, highest=-1, read=0;
            for(int i=0;i<cells.length;i++) {
                if (cells[i]==null) continue; read++;
                if (lowest<0||cells[i]<cells[lowest]) lowest=i;
                if(highest<0||cells[i]>cells[highest]) highest=i;
            }
            out.append(" | groups ").append(read).append("/100 | low #")
                    .append(lowest+1).append(" ").append(cells[lowest]).append(" mV | high #")
                    .append(highest+1).append(" ").append(cells[highest]).append(" mV");
        }
        out.append("\nTemp mask ").append(tempMask).append(" | count ").append(tempCount)
                .append(" | °C ").append(Arrays.toString(temps));
        out.append("\nCharging flag ").append(charging).append(" | plug flag ").append(plugged)
                .append(" | on flag ").append(on).append(" | alert bits ").append(alertBits)
                .append(" | fault bits ").append(faultBits);
        out.append("\nCharger type code ").append(chargerTypeRaw).append(" | reported A ")
            .append(reportedA).append(" | maximum W ").append(maxPowerW)
            .append(" | target % ").append(limitPct);
        if(chargerWords!=null) out.append("\n5001 raw LE words at byte offsets 0,2,4,6,8,10,12,14 ")
                .append(Arrays.toString(chargerWords));
        return out.toString();
    }

    static final class Field {
        /**
         * bytes and at start at -1 to mean no frame yet; snapshot and age turn that into null.
         */
        final String code; final UUID service, characteristic; int count, rejected; int bytes=-1;
        long at=-1; Boolean valid; boolean registered;
        Field(String serviceId, String characteristicId) {
            code=characteristicId; service=uuid(serviceId); characteristic=uuid(characteristicId);
        }
        static UUID uuid(String id) {
            // Builds a full UUID by wrapping the short code between a fixed prefix and a fixed
            // suffix.
            return UUID.fromString("0000" + id + "-5374-6172-4b20-467574757265");
        }
        /**
         * Gives whole seconds since the last frame, clamped at zero when now precedes at; for
         * example, 2,500 ms gives 2.
         */
        Long age(long now) { return at < 0 ? null : Math.max(0, now - at) / 1000; }
        Map<String, Object> snapshot(long now, boolean capturing) {
            Map<String, Object> out = new LinkedHashMap<>();
            // A field counts as listening only when a capture is active and the field is
            // registered.
            out.put("listening", capturing && registered); out.put("registered", registered);
            out.put("count", count); out.put("rejected", rejected);
            out.put("bytes", bytes < 0 ? null : bytes); out.put("age_s", age(now));
            out.put("valid", valid); return out;
        }
    }
}
