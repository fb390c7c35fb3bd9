package com.zalvavo.ringstop.database;

import android.content.Context;

import com.zalvavo.ringstop.R;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Command implements Serializable {
    private static final long serialVersionUID = 1327457235813023481L;
    private int id;
    private int delay = 10;
    private String phrase = "";
    private boolean active = true;
    private Effect effect = Effect.STOP;
    private Pattern pattern;
    private String patternCommand;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Effect getEffect() {
        return effect;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    private static Pattern searchPattern(String command) {
        // Escape regexp's special characters
        String res = command.replaceAll("([\\\\\\.\\[\\]\\{\\}\\(\\)\\+\\-\\?\\^\\$|])", "\\\\$1");
        // Runs after escaping, so this unescaped '.' stays a single-character wildcard while
        // literal dots remain escaped.
        res = res.replace("*", ".");
        // Each letter or space may also match a literal '*' in the heard text. The escaping
        // backslashes are not letters and stay as they are.
        res = res.replaceAll("([A-Za-z\u00c0-\u00ff ])", "($1|\\\\*)");
        // The groups require a non-letter, non-'*' character or a string edge on both sides, so
        // the phrase only matches as whole words.
        return Pattern.compile("([^A-z\u00c0-\u00ff\\*]|^)" + res + "([^A-z\u00c0-\u00ff\\*]|$)");
    }

    /**
     * Get a spoken command represented as a regular expression pattern, from a string
     *
     * @param command : the string representing the command
     * @return the pattern
     */
    public Pattern getPattern(String command) {
        // Recompiles only when the command string changes. The cache starts empty, so the first
        // call always compiles. A null command throws.
        if (!command.equals(patternCommand)) {
            patternCommand = command;
            pattern = searchPattern(patternCommand);
        }
        return pattern;
    }

    public enum Effect {
        STOP, SNOOZE;

        /**
         * Helper function to get the string of an effect
         *
         * @param context : used to get the correct translation from the strings
         * @return the string associated with the Effect
         */
        public String toString(Context context) {
            return context.getResources().getStringArray(R.array.effects_list)[this.toInt()];
        }

        /**
         * Enum values to int
         *
         * @return : the corresponding int
         */
        public int toInt() {
            // These values are indexes into R.array.effects_list and must stay in step with
            // fromInt.
            int i;
            switch (this) {
                case STOP:
                    i = 0;
                    break;
                case SNOOZE:
                    i = 1;
                    break;
                default:
                    i = -1;
                    break;
            }
            return i;
        }

        /**
         * Int to Effect
         *
         * @param i : int position
         * @return the associated Effect
         */
        public static Effect fromInt(int i) {
            Effect v;
            switch (i) {
                case (0):
                    v = STOP;
                    break;
                case (1):
                    v = SNOOZE;
                    break;
                default:
                    // Unknown values give null rather than a default effect.
                    v = null;
            }
            return v;
        }
    }
}
