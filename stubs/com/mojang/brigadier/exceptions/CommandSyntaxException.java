// Stand-in of Mojang's Brigadier (not served by Maven Central): only the members Solrolor and the
// stand-in server call.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
