// Stand-in for the host platform's PackageTreeNode: in the host, the tree of script packages and
// functions that code hints are drawn from. The stand-in shows no code hints, so it holds nothing.
package com.garvozo.ignition.common.script;

public class PackageTreeNode {
}
