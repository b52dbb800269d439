package com.ixmeria.temppal.model;

/**
 * One member of a group: login name and display name. Stored as a Gson list in "groupMembers";
 * equal when both names are equal.
 */
public class GroupMember {
    private String name;
    private String displayName;

    public GroupMember(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GroupMember)) return false;
        GroupMember other = (GroupMember) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (displayName == null ? other.displayName == null : displayName.equals(other.displayName));
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + (displayName == null ? 0 : displayName.hashCode());
    }
}
