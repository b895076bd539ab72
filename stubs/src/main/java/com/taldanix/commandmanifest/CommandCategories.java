// Stand-in for the maker's com.taldanix.commandmanifest.CommandCategories.
package com.taldanix.commandmanifest;

public enum CommandCategories {
    Status
}
