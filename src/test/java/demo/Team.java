package demo;

import java.util.ArrayList;
import java.util.List;

/** An event that holds plain objects only as elements of a list and an array. */
public class Team {
    /** Imported with Team, through its list and array. */
    public static class Member {
        public String name;

        /**
         * Without this constructor, only the one-argument one would exist.
         */
        public Member() {
        }

        public Member(String name) {
            this.name = name;
        }
    }

    public List<Member> members = new ArrayList<Member>();
    /**
     * captains and numbers start null, while members starts empty.
     */
    public Member[] captains;
    public int[] numbers;
    public String[] names;
}
