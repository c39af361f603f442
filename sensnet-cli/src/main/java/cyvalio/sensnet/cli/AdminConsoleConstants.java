package cyvalio.sensnet.cli;

/**
 * Token literal values and constants.
 */
public interface AdminConsoleConstants
{
    /** End of File */
    int EOF = 0;
    /** RegularExpression Id. */
    int ALPHA_CHAR = 1;
    /** RegularExpression Id. */
    int NUM_CHAR = 2;
    /** RegularExpression Id. */
    int ALPHANUM_CHAR = 3;
    /** RegularExpression Id. */
    int HEX_CHAR = 4;
    /** RegularExpression Id. */
    int WORD_CHAR = 5;
    /** RegularExpression Id. */
    int NEWLINE = 6;
    /** RegularExpression Id. */
    int FLOAT = 41;
    /** RegularExpression Id. */
    int HEX_VAL = 42;
    /** RegularExpression Id. */
    int NUMBER = 43;
    /** RegularExpression Id. */
    int SWITCH = 44;
    /** RegularExpression Id. */
    int QUOTED_SENTENCE = 45;
    /** RegularExpression Id. */
    int WORD = 46;

    /** Literal token values. */
    String[] tokenImage = {
        "<EOF>",
        "<ALPHA_CHAR>",
        "<NUM_CHAR>",
        "<ALPHANUM_CHAR>",
        "<HEX_CHAR>",
        "<WORD_CHAR>",
        "\"\\n\"",
        "\" \"",
        "\"\\t\"",
        "\"\\f\"",
        "\"\\r\"",
        "\"open\"",
        "\"lopen\"",
        "\"exit\"",
        "\"quit\"",
        "\"close\"",
        "\"label\"",
        "\"unit\"",
        "\"resource\"",
        "\"user\"",
        "\"topo\"",
        "\"adduser\"",
        "\"rmuser\"",
        "\"chuser\"",
        "\"lsuser\"",
        "\"addres\"",
        "\"rmres\"",
        "\"chres\"",
        "\"lsres\"",
        "\"addrole\"",
        "\"rmrole\"",
        "\"chrole\"",
        "\"lsrole\"",
        "\"addsens\"",
        "\"rmsens\"",
        "\"chsens\"",
        "\"lssens\"",
        "\"addunit\"",
        "\"rmunit\"",
        "\"chunit\"",
        "\"lsunit\"",
        "<FLOAT>",
        "<HEX_VAL>",
        "<NUMBER>",
        "<SWITCH>",
        "<QUOTED_SENTENCE>",
        "<WORD>",
        "\"chudes\"",
    };

    /** Lexical state. */
    int DEFAULT = 0;
}
