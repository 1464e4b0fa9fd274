// Stand-in of Mojang's Brigadier (not served by Maven Central): only the members Solrolor and the
// stand-in server call.
// Brigadier parses from a StringReader; here every argument is one word of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
