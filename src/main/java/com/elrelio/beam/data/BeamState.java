/*
 * Tracks a beam exchange between two sides, A and B: beam ids with parallel counts, a level, mode
 * flags and a state code. It round-trips through a JSON string using the string constructor and
 * toJson. The two lists are stored as their toString text and parsed back by stripping the
 * brackets and splitting on ", ". setFinished derives state from the per-side finished flags: 2
 * when both are finished (which also clears everything through finishBeam), 1 when only A is
 * finished, and 0 otherwise.
 */
package com.elrelio.beam.data;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BeamState {

    public boolean flag;

    String tag = "Beam_App";

    public boolean direct;
    public boolean mutual;
    public ArrayList<Integer> beamIds;
    public ArrayList<Integer> counts;
    public int level;
    private boolean finishedA, finishedB;
    public int state;
    public String starterId = "";
    public String beamId = "";

    public BeamState() {
        reset();
    }

    /**
     * Null or blank input falls back to reset. On a JSONException, fields read before the failing
     * key keep their values and later ones stay at Java defaults.
     */
    public BeamState(String stateJSON) {
        if (stateJSON != null && stateJSON.trim().length() != 0) {
            try {
                JSONObject o = new JSONObject(stateJSON);
                direct = o.getBoolean("dir");
                mutual = o.getBoolean("ms");
                beamIds = new ArrayList<>();
                counts = new ArrayList<>();
                String ids = o.getString("bil");
                // For example, "[4, 7]" becomes "4, 7", then {"4","7"}. "[]" becomes an empty
                // string, so the loop is skipped and both lists stay empty.
                String truncIds = ids.substring(1, ids.length() -1);

                if (truncIds.trim().length() > 0) {

                    String[] idList = truncIds.split(", ");
                    String countsText = o.getString("bilc");
                    String truncCounts = countsText.substring(1, countsText.length() - 1);
                    // Counts are indexed in parallel with ids, so "bilc" must hold at least as
                    // many entries as "bil".
                    String[] countList = truncCounts.split(", ");

                    for (int i = 0; i < idList.length; i++) {
                        beamIds.add(Integer.valueOf(idList[i]));
                        counts.add(Integer.valueOf(countList[i]));
                    }
                }

                level = o.getInt("bl");
                finishedA = o.getBoolean("finA");
                finishedB = o.getBoolean("finB");
                state = o.getInt("st");

                // These two keys are optional and keep "" when absent.
                if(o.has("starterID"))
                    starterId = o.getString("starterID");
                if(o.has("biID"))
                    beamId = o.getString("biID");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            reset();
        }
    }

    /**
     * Unlike finishBeam, this sets mutual to true and leaves level untouched.
     */
    void reset() {
        state = 2;
        mutual = true;
        beamIds = new ArrayList<>();
        counts = new ArrayList<>();
        finishedA = true;
        finishedB = true;
    }

    public void putCount(int id, int count) {
        // indexOf boxes id and compares by equals. For example, putCount(5,3) then putCount(5,9)
        // leaves one entry for 5, with count 9.
        int index = beamIds.indexOf(id);
        if (index == -1) {
            beamIds.add(id);
            counts.add(count);
        } else {
            counts.set(index, count);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public int indexOfBeam(int id) {
        for (int i = 0; i < beamIds.size(); i++) {
            if(id == beamIds.get(i)) {
                return i;
            }
        }
        return -1; //-1 means does not exist.
    }

    /**
     * Any entry other than 'A' or 'B' changes no flag but still recomputes state. For example,
     * with A finished, setFinished('B', false) gives state 1.
     */
    public void setFinished(char entry, boolean finished) {

        if (entry == 'A') {
            finishedA = finished;
        } else if (entry == 'B') {
            finishedB = finished;
        }

        if (finishedA && finishedB) { //Beam is finished
            finishBeam();
        } else if (finishedA && !finishedB) {
            state = 1;
        } else {
            state = 0;
        }
    }

    public String toJson() {
        JSONObject stateJSON = new JSONObject();
        try {
            stateJSON.put("dir", direct);
            stateJSON.put("ms", mutual);
            stateJSON.put("bil", beamIds.toString());
            stateJSON.put("bilc", counts.toString());
            stateJSON.put("bl", level);
            stateJSON.put("finA", finishedA);
            stateJSON.put("finB", finishedB);
            stateJSON.put("st", state);
            stateJSON.put("starterID", starterId);
            stateJSON.put("biID", beamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stateJSON.toString();
    }

    /**
     * Both lists are cleared in place rather than replaced.
     */
    public void finishBeam() {
        state = 2;
        finishedA = true;
        finishedB = true;
        mutual = false;
        level = 0;
        beamIds.clear();
        counts.clear();
    }
}
