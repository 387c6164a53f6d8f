// Stand-in for the host platform's PropertiesFileDocProvider: in the host it supplies a mounted
// script module's function docs from its properties bundle for code hints. The stand-in shows no
// code hints, so it holds nothing.
package com.garvozo.ignition.common.script.hints;

public class PropertiesFileDocProvider {
}
