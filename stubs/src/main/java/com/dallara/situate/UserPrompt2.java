/* Stands in for the Situate client library: the prompt a workflow instance puts to its user. */
package com.dallara.situate;

public class UserPrompt2 extends Attributes {
}
