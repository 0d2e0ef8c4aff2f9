/*
 * Turns code points from Unicode's Supplementary Private Use Area-A into ready-made one-character
 * strings, and turns an Android Configuration into a numeric font weight. Each glyph field is
 * built once, in the class's static initializer, by converting its code point to a surrogate pair,
 * and callers read the fields by name. The weight path runs from getFontWeight to getFontScale to
 * mapScaleToWeight. getFontScale returns a positive fontWeightAdjustment as it is, or else parses
 * a key_var_font_scale value out of the Configuration's text form, falling back to 50.
 * mapScaleToWeight clamps that scale and maps it piecewise-linearly onto 250..500, with 50 landing
 * on 330. None of the three methods reads or writes a field, so they need no call order.
 */
package miuix.theme.symbol;

import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member shown is static, so the class is used through its name. Being abstract, it cannot
 * be created with new SymbolGlyphs() directly. The glyph initializers are method calls, not
 * constant expressions, so the strings are not inlined into callers. The first read of any static
 * member triggers class initialization, which builds every glyph string in declaration order
 * before that member is returned.
 */
public abstract class SymbolGlyphs {

    /**
     * Character.toChars on a code point above 0xFFFF returns a two-char surrogate pair, so each
     * glyph string has length() 2 but codePointCount 1. For 0xF0000, subtracting 0x10000 leaves
     * 0xE0000. The high surrogate is 0xD800 + (0xE0000 >> 10) = 0xDB80, and the low surrogate is
     * 0xDC00 + (0xE0000 & 0x3FF) = 0xDC00. Splitting one of these strings at index 1 separates the
     * pair and leaves two unpaired surrogates.
     */
    public static final String glyph983040 = String.valueOf(Character.toChars(0xF0000));
    /**
     * The numeric suffix of each field name is the decimal form of its hex code point: 0xF0001 is
     * 983040 + 1 = 983041. New entries keep that link only if the name and the literal are edited
     * together. The compiler rejects a repeated field name, so declaring a name twice fails the
     * build.
     */
    public static final String glyph983041 = String.valueOf(Character.toChars(0xF0001));
    public static final String glyph983042 = String.valueOf(Character.toChars(0xF0002));
    public static final String glyph983043 = String.valueOf(Character.toChars(0xF0003));
    public static final String glyph983044 = String.valueOf(Character.toChars(0xF0004));
    public static final String glyph983045 = String.valueOf(Character.toChars(0xF0005));
    public static final String glyph983046 = String.valueOf(Character.toChars(0xF0006));
    public static final String glyph983047 = String.valueOf(Character.toChars(0xF0007));
    public static final String glyph983048 = String.valueOf(Character.toChars(0xF0008));
    public static final String glyph983049 = String.valueOf(Character.toChars(0xF0009));
    public static final String glyph983050 = String.valueOf(Character.toChars(0xF000A));
    public static final String glyph983051 = String.valueOf(Character.toChars(0xF000B));
    public static final String glyph983052 = String.valueOf(Character.toChars(0xF000C));
    public static final String glyph983053 = String.valueOf(Character.toChars(0xF000D));
    public static final String glyph983054 = String.valueOf(Character.toChars(0xF000E));
    public static final String glyph983055 = String.valueOf(Character.toChars(0xF000F));
    public static final String glyph983056 = String.valueOf(Character.toChars(0xF0010));
    public static final String glyph983057 = String.valueOf(Character.toChars(0xF0011));
    public static final String glyph983058 = String.valueOf(Character.toChars(0xF0012));
    public static final String glyph983059 = String.valueOf(Character.toChars(0xF0013));
    public static final String glyph983060 = String.valueOf(Character.toChars(0xF0014));
    public static final String glyph983061 = String.valueOf(Character.toChars(0xF0015));
    public static final String glyph983062 = String.valueOf(Character.toChars(0xF0016));
    public static final String glyph983063 = String.valueOf(Character.toChars(0xF0017));
    public static final String glyph983064 = String.valueOf(Character.toChars(0xF0018));
    public static final String glyph983065 = String.valueOf(Character.toChars(0xF0019));
    public static final String glyph983066 = String.valueOf(Character.toChars(0xF001A));
    public static final String glyph983067 = String.valueOf(Character.toChars(0xF001B));
    public static final String glyph983068 = String.valueOf(Character.toChars(0xF001C));
    public static final String glyph983069 = String.valueOf(Character.toChars(0xF001D));
    public static final String glyph983070 = String.valueOf(Character.toChars(0xF001E));
    /**
     * Declaration order is not numeric order. 0xF003B is 983040 + 59 = 983099, and it sits between
     * 0xF001E and 0xF001F. Each initializer depends only on its own literal, so the order changes
     * no value, only when each string is built during class initialization.
     */
    public static final String glyph983099 = String.valueOf(Character.toChars(0xF003B));
    /**
     * The run picks up again at 0xF001F (983071) and climbs one code point per line through
     * 0xF002E (983086).
     */
    public static final String glyph983071 = String.valueOf(Character.toChars(0xF001F));
    public static final String glyph983072 = String.valueOf(Character.toChars(0xF0020));
    public static final String glyph983073 = String.valueOf(Character.toChars(0xF0021));
    public static final String glyph983074 = String.valueOf(Character.toChars(0xF0022));
    public static final String glyph983075 = String.valueOf(Character.toChars(0xF0023));
    public static final String glyph983076 = String.valueOf(Character.toChars(0xF0024));
    public static final String glyph983077 = String.valueOf(Character.toChars(0xF0025));
    public static final String glyph983078 = String.valueOf(Character.toChars(0xF0026));
    public static final String glyph983079 = String.valueOf(Character.toChars(0xF0027));
    public static final String glyph983080 = String.valueOf(Character.toChars(0xF0028));
    public static final String glyph983081 = String.valueOf(Character.toChars(0xF0029));
    public static final String glyph983082 = String.valueOf(Character.toChars(0xF002A));
    public static final String glyph983083 = String.valueOf(Character.toChars(0xF002B));
    public static final String glyph983084 = String.valueOf(Character.toChars(0xF002C));
    public static final String glyph983085 = String.valueOf(Character.toChars(0xF002D));
    public static final String glyph983086 = String.valueOf(Character.toChars(0xF002E));
    /**
     * The literals jump from 0xF002E to 0xF0068 (983144). Most of the code points in between are
     * declared in the block that starts after the blank line further down.
     */
    public static final String glyph983144 = String.valueOf(Character.toChars(0xF0068));
    public static final String glyph983145 = String.valueOf(Character.toChars(0xF0069));
    public static final String glyph983146 = String.valueOf(Character.toChars(0xF006A));
    public static final String glyph983147 = String.valueOf(Character.toChars(0xF006B));
    public static final String glyph983148 = String.valueOf(Character.toChars(0xF006C));
    public static final String glyph983149 = String.valueOf(Character.toChars(0xF006D));
    public static final String glyph983150 = String.valueOf(Character.toChars(0xF006E));
    public static final String glyph983151 = String.valueOf(Character.toChars(0xF006F));
    public static final String glyph983152 = String.valueOf(Character.toChars(0xF0070));
    public static final String glyph983153 = String.valueOf(Character.toChars(0xF0071));
    public static final String glyph983154 = String.valueOf(Character.toChars(0xF0072));
    public static final String glyph983155 = String.valueOf(Character.toChars(0xF0073));
    public static final String glyph983156 = String.valueOf(Character.toChars(0xF0074));
    public static final String glyph983157 = String.valueOf(Character.toChars(0xF0075));
    public static final String glyph983158 = String.valueOf(Character.toChars(0xF0076));
    public static final String glyph983159 = String.valueOf(Character.toChars(0xF0077));
    public static final String glyph983160 = String.valueOf(Character.toChars(0xF0078));
    public static final String glyph983161 = String.valueOf(Character.toChars(0xF0079));
    public static final String glyph983162 = String.valueOf(Character.toChars(0xF007A));
    public static final String glyph983163 = String.valueOf(Character.toChars(0xF007B));
    public static final String glyph983164 = String.valueOf(Character.toChars(0xF007C));
    public static final String glyph983165 = String.valueOf(Character.toChars(0xF007D));
    public static final String glyph983166 = String.valueOf(Character.toChars(0xF007E));
    public static final String glyph983167 = String.valueOf(Character.toChars(0xF007F));
    public static final String glyph983168 = String.valueOf(Character.toChars(0xF0080));
    public static final String glyph983169 = String.valueOf(Character.toChars(0xF0081));
    public static final String glyph983170 = String.valueOf(Character.toChars(0xF0082));
    public static final String glyph983171 = String.valueOf(Character.toChars(0xF0083));
    public static final String glyph983172 = String.valueOf(Character.toChars(0xF0084));
    public static final String glyph983173 = String.valueOf(Character.toChars(0xF0085));
    public static final String glyph983174 = String.valueOf(Character.toChars(0xF0086));
    public static final String glyph983175 = String.valueOf(Character.toChars(0xF0087));
    public static final String glyph983176 = String.valueOf(Character.toChars(0xF0088));
    public static final String glyph983177 = String.valueOf(Character.toChars(0xF0089));
    public static final String glyph983178 = String.valueOf(Character.toChars(0xF008A));
    public static final String glyph983179 = String.valueOf(Character.toChars(0xF008B));
    public static final String glyph983180 = String.valueOf(Character.toChars(0xF008C));
    public static final String glyph983181 = String.valueOf(Character.toChars(0xF008D));
    public static final String glyph983182 = String.valueOf(Character.toChars(0xF008E));
    public static final String glyph983183 = String.valueOf(Character.toChars(0xF008F));
    public static final String glyph983184 = String.valueOf(Character.toChars(0xF0090));
    public static final String glyph983185 = String.valueOf(Character.toChars(0xF0091));
    public static final String glyph983186 = String.valueOf(Character.toChars(0xF0092));
    /**
     * The sequence steps from 0xF0092 to 0xF0095 here. 0xF0093 and 0xF0094 (983187 and 983188) are
     * declared later, inside the second block.
     */
    public static final String glyph983189 = String.valueOf(Character.toChars(0xF0095));
    public static final String glyph983190 = String.valueOf(Character.toChars(0xF0096));

    /**
     * This block covers 0xF002F (983087) upward. It continues the range that the first block
     * skipped after 0xF002E, except for 0xF003B, which was declared earlier beside 0xF001E.
     */
    public static final String glyph983087 = String.valueOf(Character.toChars(0xF002F));
    public static final String glyph983088 = String.valueOf(Character.toChars(0xF0030));
    public static final String glyph983089 = String.valueOf(Character.toChars(0xF0031));
    public static final String glyph983090 = String.valueOf(Character.toChars(0xF0032));
    public static final String glyph983091 = String.valueOf(Character.toChars(0xF0033));
    public static final String glyph983092 = String.valueOf(Character.toChars(0xF0034));
    public static final String glyph983093 = String.valueOf(Character.toChars(0xF0035));
    public static final String glyph983094 = String.valueOf(Character.toChars(0xF0036));
    public static final String glyph983095 = String.valueOf(Character.toChars(0xF0037));
    public static final String glyph983096 = String.valueOf(Character.toChars(0xF0038));
    public static final String glyph983097 = String.valueOf(Character.toChars(0xF0039));
    public static final String glyph983098 = String.valueOf(Character.toChars(0xF003A));
    /**
     * The literal goes from 0xF003A straight to 0xF003C, because 0xF003B already has its field,
     * glyph983099, in the first block.
     */
    public static final String glyph983100 = String.valueOf(Character.toChars(0xF003C));
    public static final String glyph983101 = String.valueOf(Character.toChars(0xF003D));
    public static final String glyph983102 = String.valueOf(Character.toChars(0xF003E));
    public static final String glyph983103 = String.valueOf(Character.toChars(0xF003F));
    public static final String glyph983104 = String.valueOf(Character.toChars(0xF0040));
    public static final String glyph983105 = String.valueOf(Character.toChars(0xF0041));
    public static final String glyph983106 = String.valueOf(Character.toChars(0xF0042));
    public static final String glyph983107 = String.valueOf(Character.toChars(0xF0043));
    public static final String glyph983108 = String.valueOf(Character.toChars(0xF0044));
    public static final String glyph983109 = String.valueOf(Character.toChars(0xF0045));
    public static final String glyph983110 = String.valueOf(Character.toChars(0xF0046));
    public static final String glyph983111 = String.valueOf(Character.toChars(0xF0047));
    public static final String glyph983112 = String.valueOf(Character.toChars(0xF0048));
    /**
     * These two lines fill the 0xF0093 and 0xF0094 gap left by the first block. After them the
     * list returns to 0xF0049 and runs upward again.
     */
    public static final String glyph983187 = String.valueOf(Character.toChars(0xF0093));
    public static final String glyph983188 = String.valueOf(Character.toChars(0xF0094));
    /**
     * The second block resumes at 0xF0049 (983113) and runs one by one to 0xF0067 (983143). That
     * meets the first block's starting point of 0xF0068, so 0xF002F..0xF0067 is covered across the
     * two blocks.
     */
    public static final String glyph983113 = String.valueOf(Character.toChars(0xF0049));
    public static final String glyph983114 = String.valueOf(Character.toChars(0xF004A));
    public static final String glyph983115 = String.valueOf(Character.toChars(0xF004B));
    public static final String glyph983116 = String.valueOf(Character.toChars(0xF004C));
    public static final String glyph983117 = String.valueOf(Character.toChars(0xF004D));
    public static final String glyph983118 = String.valueOf(Character.toChars(0xF004E));
    public static final String glyph983119 = String.valueOf(Character.toChars(0xF004F));
    public static final String glyph983120 = String.valueOf(Character.toChars(0xF0050));
    public static final String glyph983121 = String.valueOf(Character.toChars(0xF0051));
    public static final String glyph983122 = String.valueOf(Character.toChars(0xF0052));
    public static final String glyph983123 = String.valueOf(Character.toChars(0xF0053));
    public static final String glyph983124 = String.valueOf(Character.toChars(0xF0054));
    public static final String glyph983125 = String.valueOf(Character.toChars(0xF0055));
    public static final String glyph983126 = String.valueOf(Character.toChars(0xF0056));
    public static final String glyph983127 = String.valueOf(Character.toChars(0xF0057));
    public static final String glyph983128 = String.valueOf(Character.toChars(0xF0058));
    public static final String glyph983129 = String.valueOf(Character.toChars(0xF0059));
    public static final String glyph983130 = String.valueOf(Character.toChars(0xF005A));
    public static final String glyph983131 = String.valueOf(Character.toChars(0xF005B));
    public static final String glyph983132 = String.valueOf(Character.toChars(0xF005C));
    public static final String glyph983133 = String.valueOf(Character.toChars(0xF005D));
    public static final String glyph983134 = String.valueOf(Character.toChars(0xF005E));
    public static final String glyph983135 = String.valueOf(Character.toChars(0xF005F));
    public static final String glyph983136 = String.valueOf(Character.toChars(0xF0060));
    public static final String glyph983137 = String.valueOf(Character.toChars(0xF0061));
    public static final String glyph983138 = String.valueOf(Character.toChars(0xF0062));
    public static final String glyph983139 = String.valueOf(Character.toChars(0xF0063));
    public static final String glyph983140 = String.valueOf(Character.toChars(0xF0064));
    public static final String glyph983141 = String.valueOf(Character.toChars(0xF0065));
    public static final String glyph983142 = String.valueOf(Character.toChars(0xF0066));
    public static final String glyph983143 = String.valueOf(Character.toChars(0xF0067));
    /**
     * After 0xF0067, this block continues from 0xF0097 (983191), directly after the first block's
     * last pair at 0xF0095 and 0xF0096.
     */
    public static final String glyph983191 = String.valueOf(Character.toChars(0xF0097));
    public static final String glyph983192 = String.valueOf(Character.toChars(0xF0098));
    public static final String glyph983193 = String.valueOf(Character.toChars(0xF0099));
    public static final String glyph983194 = String.valueOf(Character.toChars(0xF009A));
    /**
     * The literals step from 0xF009A to 0xF009C here, so the field names jump from 983194 to
     * 983196 to stay matched with the code points.
     */
    public static final String glyph983196 = String.valueOf(Character.toChars(0xF009C));
    public static final String glyph983197 = String.valueOf(Character.toChars(0xF009D));
    public static final String glyph983198 = String.valueOf(Character.toChars(0xF009E));
    public static final String glyph983199 = String.valueOf(Character.toChars(0xF009F));
    public static final String glyph983200 = String.valueOf(Character.toChars(0xF00A0));
    public static final String glyph983201 = String.valueOf(Character.toChars(0xF00A1));
    public static final String glyph983202 = String.valueOf(Character.toChars(0xF00A2));
    public static final String glyph983203 = String.valueOf(Character.toChars(0xF00A3));
    public static final String glyph983204 = String.valueOf(Character.toChars(0xF00A4));
    public static final String glyph983205 = String.valueOf(Character.toChars(0xF00A5));
    public static final String glyph983206 = String.valueOf(Character.toChars(0xF00A6));
    public static final String glyph983207 = String.valueOf(Character.toChars(0xF00A7));
    public static final String glyph983208 = String.valueOf(Character.toChars(0xF00A8));
    public static final String glyph983209 = String.valueOf(Character.toChars(0xF00A9));
    public static final String glyph983210 = String.valueOf(Character.toChars(0xF00AA));
    public static final String glyph983211 = String.valueOf(Character.toChars(0xF00AB));
    public static final String glyph983212 = String.valueOf(Character.toChars(0xF00AC));
    public static final String glyph983213 = String.valueOf(Character.toChars(0xF00AD));
    public static final String glyph983214 = String.valueOf(Character.toChars(0xF00AE));
    public static final String glyph983215 = String.valueOf(Character.toChars(0xF00AF));
    /**
     * 0xF03A8 is 983040 + 936 = 983976, far above its neighbours. Its upward run, 0xF03A9 to
     * 0xF03BD, is declared as a group further down.
     */
    public static final String glyph983976 = String.valueOf(Character.toChars(0xF03A8));
    /**
     * The run restarts at 0xF00C6 (983238). The 0xF00B0..0xF00C4 stretch below this point is
     * declared as its own group near the end of the class.
     */
    public static final String glyph983238 = String.valueOf(Character.toChars(0xF00C6));
    public static final String glyph983239 = String.valueOf(Character.toChars(0xF00C7));
    public static final String glyph983240 = String.valueOf(Character.toChars(0xF00C8));
    public static final String glyph983241 = String.valueOf(Character.toChars(0xF00C9));
    public static final String glyph983242 = String.valueOf(Character.toChars(0xF00CA));
    public static final String glyph983243 = String.valueOf(Character.toChars(0xF00CB));
    public static final String glyph983244 = String.valueOf(Character.toChars(0xF00CC));
    public static final String glyph983245 = String.valueOf(Character.toChars(0xF00CD));
    public static final String glyph983246 = String.valueOf(Character.toChars(0xF00CE));
    public static final String glyph983247 = String.valueOf(Character.toChars(0xF00CF));
    public static final String glyph983248 = String.valueOf(Character.toChars(0xF00D0));
    public static final String glyph983249 = String.valueOf(Character.toChars(0xF00D1));
    public static final String glyph983250 = String.valueOf(Character.toChars(0xF00D2));
    public static final String glyph983251 = String.valueOf(Character.toChars(0xF00D3));
    public static final String glyph983252 = String.valueOf(Character.toChars(0xF00D4));
    public static final String glyph983253 = String.valueOf(Character.toChars(0xF00D5));
    public static final String glyph983254 = String.valueOf(Character.toChars(0xF00D6));
    public static final String glyph983255 = String.valueOf(Character.toChars(0xF00D7));
    public static final String glyph983256 = String.valueOf(Character.toChars(0xF00D8));
    public static final String glyph983257 = String.valueOf(Character.toChars(0xF00D9));
    public static final String glyph983258 = String.valueOf(Character.toChars(0xF00DA));
    public static final String glyph983259 = String.valueOf(Character.toChars(0xF00DB));
    public static final String glyph983260 = String.valueOf(Character.toChars(0xF00DC));
    public static final String glyph983261 = String.valueOf(Character.toChars(0xF00DD));
    public static final String glyph983262 = String.valueOf(Character.toChars(0xF00DE));
    public static final String glyph983263 = String.valueOf(Character.toChars(0xF00DF));
    public static final String glyph983264 = String.valueOf(Character.toChars(0xF00E0));
    public static final String glyph983265 = String.valueOf(Character.toChars(0xF00E1));
    public static final String glyph983266 = String.valueOf(Character.toChars(0xF00E2));
    public static final String glyph983267 = String.valueOf(Character.toChars(0xF00E3));
    public static final String glyph983268 = String.valueOf(Character.toChars(0xF00E4));
    public static final String glyph983269 = String.valueOf(Character.toChars(0xF00E5));
    public static final String glyph983270 = String.valueOf(Character.toChars(0xF00E6));
    public static final String glyph983271 = String.valueOf(Character.toChars(0xF00E7));
    public static final String glyph983272 = String.valueOf(Character.toChars(0xF00E8));
    public static final String glyph983273 = String.valueOf(Character.toChars(0xF00E9));
    public static final String glyph983274 = String.valueOf(Character.toChars(0xF00EA));
    public static final String glyph983275 = String.valueOf(Character.toChars(0xF00EB));
    public static final String glyph983276 = String.valueOf(Character.toChars(0xF00EC));
    public static final String glyph983277 = String.valueOf(Character.toChars(0xF00ED));
    public static final String glyph983278 = String.valueOf(Character.toChars(0xF00EE));
    public static final String glyph983279 = String.valueOf(Character.toChars(0xF00EF));
    public static final String glyph983280 = String.valueOf(Character.toChars(0xF00F0));
    public static final String glyph983281 = String.valueOf(Character.toChars(0xF00F1));
    public static final String glyph983282 = String.valueOf(Character.toChars(0xF00F2));
    public static final String glyph983283 = String.valueOf(Character.toChars(0xF00F3));
    public static final String glyph983284 = String.valueOf(Character.toChars(0xF00F4));
    public static final String glyph983285 = String.valueOf(Character.toChars(0xF00F5));
    public static final String glyph983286 = String.valueOf(Character.toChars(0xF00F6));
    public static final String glyph983287 = String.valueOf(Character.toChars(0xF00F7));
    public static final String glyph983288 = String.valueOf(Character.toChars(0xF00F8));
    public static final String glyph983289 = String.valueOf(Character.toChars(0xF00F9));
    public static final String glyph983290 = String.valueOf(Character.toChars(0xF00FA));
    public static final String glyph983291 = String.valueOf(Character.toChars(0xF00FB));
    public static final String glyph983292 = String.valueOf(Character.toChars(0xF00FC));
    public static final String glyph983293 = String.valueOf(Character.toChars(0xF00FD));
    public static final String glyph983294 = String.valueOf(Character.toChars(0xF00FE));
    public static final String glyph983295 = String.valueOf(Character.toChars(0xF00FF));
    public static final String glyph983296 = String.valueOf(Character.toChars(0xF0100));
    public static final String glyph983297 = String.valueOf(Character.toChars(0xF0101));
    public static final String glyph983298 = String.valueOf(Character.toChars(0xF0102));
    public static final String glyph983299 = String.valueOf(Character.toChars(0xF0103));
    public static final String glyph983300 = String.valueOf(Character.toChars(0xF0104));
    public static final String glyph983301 = String.valueOf(Character.toChars(0xF0105));
    public static final String glyph983302 = String.valueOf(Character.toChars(0xF0106));
    public static final String glyph983303 = String.valueOf(Character.toChars(0xF0107));
    public static final String glyph983304 = String.valueOf(Character.toChars(0xF0108));
    public static final String glyph983305 = String.valueOf(Character.toChars(0xF0109));
    public static final String glyph983306 = String.valueOf(Character.toChars(0xF010A));
    public static final String glyph983307 = String.valueOf(Character.toChars(0xF010B));
    public static final String glyph983308 = String.valueOf(Character.toChars(0xF010C));
    public static final String glyph983309 = String.valueOf(Character.toChars(0xF010D));
    public static final String glyph983310 = String.valueOf(Character.toChars(0xF010E));
    public static final String glyph983311 = String.valueOf(Character.toChars(0xF010F));
    public static final String glyph983312 = String.valueOf(Character.toChars(0xF0110));
    public static final String glyph983313 = String.valueOf(Character.toChars(0xF0111));
    public static final String glyph983314 = String.valueOf(Character.toChars(0xF0112));
    public static final String glyph983315 = String.valueOf(Character.toChars(0xF0113));
    public static final String glyph983316 = String.valueOf(Character.toChars(0xF0114));
    public static final String glyph983317 = String.valueOf(Character.toChars(0xF0115));
    public static final String glyph983318 = String.valueOf(Character.toChars(0xF0116));
    public static final String glyph983319 = String.valueOf(Character.toChars(0xF0117));
    /**
     * The code point moves from 0xF0117 to 0xF0119 here, and the field name moves from 983319 to
     * 983321 in step with it.
     */
    public static final String glyph983321 = String.valueOf(Character.toChars(0xF0119));
    public static final String glyph983322 = String.valueOf(Character.toChars(0xF011A));
    public static final String glyph983323 = String.valueOf(Character.toChars(0xF011B));
    public static final String glyph983324 = String.valueOf(Character.toChars(0xF011C));
    public static final String glyph983325 = String.valueOf(Character.toChars(0xF011D));
    public static final String glyph983326 = String.valueOf(Character.toChars(0xF011E));
    public static final String glyph983327 = String.valueOf(Character.toChars(0xF011F));
    public static final String glyph983328 = String.valueOf(Character.toChars(0xF0120));
    public static final String glyph983329 = String.valueOf(Character.toChars(0xF0121));
    public static final String glyph983330 = String.valueOf(Character.toChars(0xF0122));
    public static final String glyph983331 = String.valueOf(Character.toChars(0xF0123));
    public static final String glyph983332 = String.valueOf(Character.toChars(0xF0124));
    public static final String glyph983333 = String.valueOf(Character.toChars(0xF0125));
    public static final String glyph983334 = String.valueOf(Character.toChars(0xF0126));
    public static final String glyph983335 = String.valueOf(Character.toChars(0xF0127));
    public static final String glyph983336 = String.valueOf(Character.toChars(0xF0128));
    public static final String glyph983337 = String.valueOf(Character.toChars(0xF0129));
    public static final String glyph983338 = String.valueOf(Character.toChars(0xF012A));
    public static final String glyph983339 = String.valueOf(Character.toChars(0xF012B));
    public static final String glyph983340 = String.valueOf(Character.toChars(0xF012C));
    public static final String glyph983341 = String.valueOf(Character.toChars(0xF012D));
    public static final String glyph983342 = String.valueOf(Character.toChars(0xF012E));
    public static final String glyph983343 = String.valueOf(Character.toChars(0xF012F));
    public static final String glyph983344 = String.valueOf(Character.toChars(0xF0130));
    public static final String glyph983345 = String.valueOf(Character.toChars(0xF0131));
    public static final String glyph983346 = String.valueOf(Character.toChars(0xF0132));
    public static final String glyph983347 = String.valueOf(Character.toChars(0xF0133));
    public static final String glyph983348 = String.valueOf(Character.toChars(0xF0134));
    public static final String glyph983349 = String.valueOf(Character.toChars(0xF0135));
    public static final String glyph983350 = String.valueOf(Character.toChars(0xF0136));
    public static final String glyph983351 = String.valueOf(Character.toChars(0xF0137));
    public static final String glyph983352 = String.valueOf(Character.toChars(0xF0138));
    /**
     * Here the list moves from 0xF0138 (983352) to 0xF0141 (983361). Nearby code points such as
     * 0xF0143..0xF0145 and 0xF0148..0xF0149 are declared in the last group of the class.
     */
    public static final String glyph983361 = String.valueOf(Character.toChars(0xF0141));
    public static final String glyph983362 = String.valueOf(Character.toChars(0xF0142));
    /**
     * Between 0xF0142 and 0xF0146, the three code points 0xF0143..0xF0145 are declared further
     * down as glyph983363..glyph983365.
     */
    public static final String glyph983366 = String.valueOf(Character.toChars(0xF0146));
    public static final String glyph983367 = String.valueOf(Character.toChars(0xF0147));
    /**
     * After 0xF0147, the list resumes at 0xF014C. 0xF0148, 0xF0149 and 0xF014B are each declared
     * later in the class.
     */
    public static final String glyph983372 = String.valueOf(Character.toChars(0xF014C));
    public static final String glyph983373 = String.valueOf(Character.toChars(0xF014D));
    public static final String glyph983376 = String.valueOf(Character.toChars(0xF0150));
    public static final String glyph983377 = String.valueOf(Character.toChars(0xF0151));
    public static final String glyph983378 = String.valueOf(Character.toChars(0xF0152));
    public static final String glyph983379 = String.valueOf(Character.toChars(0xF0153));
    public static final String glyph983380 = String.valueOf(Character.toChars(0xF0154));
    public static final String glyph983381 = String.valueOf(Character.toChars(0xF0155));
    public static final String glyph983382 = String.valueOf(Character.toChars(0xF0156));
    public static final String glyph983383 = String.valueOf(Character.toChars(0xF0157));
    public static final String glyph983384 = String.valueOf(Character.toChars(0xF0158));
    public static final String glyph983385 = String.valueOf(Character.toChars(0xF0159));
    public static final String glyph983386 = String.valueOf(Character.toChars(0xF015A));
    /**
     * 0xF015B, 0xF015D and 0xF0160 (983387, 983389, 983392) fall between the literals in this
     * stretch. They are declared together near the end, beside 0xF014B.
     */
    public static final String glyph983388 = String.valueOf(Character.toChars(0xF015C));
    public static final String glyph983390 = String.valueOf(Character.toChars(0xF015E));
    public static final String glyph983391 = String.valueOf(Character.toChars(0xF015F));
    public static final String glyph983393 = String.valueOf(Character.toChars(0xF0161));
    public static final String glyph983394 = String.valueOf(Character.toChars(0xF0162));
    public static final String glyph983395 = String.valueOf(Character.toChars(0xF0163));
    public static final String glyph983396 = String.valueOf(Character.toChars(0xF0164));
    public static final String glyph983397 = String.valueOf(Character.toChars(0xF0165));
    public static final String glyph983398 = String.valueOf(Character.toChars(0xF0166));
    public static final String glyph983399 = String.valueOf(Character.toChars(0xF0167));
    public static final String glyph983400 = String.valueOf(Character.toChars(0xF0168));
    public static final String glyph983401 = String.valueOf(Character.toChars(0xF0169));
    public static final String glyph983402 = String.valueOf(Character.toChars(0xF016A));
    public static final String glyph983403 = String.valueOf(Character.toChars(0xF016B));
    public static final String glyph983404 = String.valueOf(Character.toChars(0xF016C));
    public static final String glyph983405 = String.valueOf(Character.toChars(0xF016D));
    public static final String glyph983406 = String.valueOf(Character.toChars(0xF016E));
    public static final String glyph983407 = String.valueOf(Character.toChars(0xF016F));
    public static final String glyph983408 = String.valueOf(Character.toChars(0xF0170));
    public static final String glyph983409 = String.valueOf(Character.toChars(0xF0171));
    public static final String glyph983410 = String.valueOf(Character.toChars(0xF0172));
    public static final String glyph983411 = String.valueOf(Character.toChars(0xF0173));
    public static final String glyph983412 = String.valueOf(Character.toChars(0xF0174));
    public static final String glyph983413 = String.valueOf(Character.toChars(0xF0175));
    public static final String glyph983414 = String.valueOf(Character.toChars(0xF0176));
    public static final String glyph983415 = String.valueOf(Character.toChars(0xF0177));
    public static final String glyph983416 = String.valueOf(Character.toChars(0xF0178));
    public static final String glyph983417 = String.valueOf(Character.toChars(0xF0179));
    public static final String glyph983418 = String.valueOf(Character.toChars(0xF017A));
    public static final String glyph983419 = String.valueOf(Character.toChars(0xF017B));
    public static final String glyph983420 = String.valueOf(Character.toChars(0xF017C));
    public static final String glyph983421 = String.valueOf(Character.toChars(0xF017D));
    public static final String glyph983422 = String.valueOf(Character.toChars(0xF017E));
    public static final String glyph983423 = String.valueOf(Character.toChars(0xF017F));
    public static final String glyph983424 = String.valueOf(Character.toChars(0xF0180));
    public static final String glyph983425 = String.valueOf(Character.toChars(0xF0181));
    public static final String glyph983426 = String.valueOf(Character.toChars(0xF0182));
    public static final String glyph983427 = String.valueOf(Character.toChars(0xF0183));
    public static final String glyph983428 = String.valueOf(Character.toChars(0xF0184));
    public static final String glyph983429 = String.valueOf(Character.toChars(0xF0185));
    public static final String glyph983430 = String.valueOf(Character.toChars(0xF0186));
    public static final String glyph983431 = String.valueOf(Character.toChars(0xF0187));
    public static final String glyph983432 = String.valueOf(Character.toChars(0xF0188));
    public static final String glyph983433 = String.valueOf(Character.toChars(0xF0189));
    public static final String glyph983434 = String.valueOf(Character.toChars(0xF018A));
    public static final String glyph983435 = String.valueOf(Character.toChars(0xF018B));
    public static final String glyph983436 = String.valueOf(Character.toChars(0xF018C));
    public static final String glyph983437 = String.valueOf(Character.toChars(0xF018D));
    public static final String glyph983438 = String.valueOf(Character.toChars(0xF018E));
    public static final String glyph983439 = String.valueOf(Character.toChars(0xF018F));
    public static final String glyph983440 = String.valueOf(Character.toChars(0xF0190));
    public static final String glyph983441 = String.valueOf(Character.toChars(0xF0191));
    public static final String glyph983442 = String.valueOf(Character.toChars(0xF0192));
    public static final String glyph983443 = String.valueOf(Character.toChars(0xF0193));
    public static final String glyph983444 = String.valueOf(Character.toChars(0xF0194));
    public static final String glyph983445 = String.valueOf(Character.toChars(0xF0195));
    public static final String glyph983446 = String.valueOf(Character.toChars(0xF0196));
    public static final String glyph983447 = String.valueOf(Character.toChars(0xF0197));
    public static final String glyph983448 = String.valueOf(Character.toChars(0xF0198));
    public static final String glyph983449 = String.valueOf(Character.toChars(0xF0199));
    public static final String glyph983450 = String.valueOf(Character.toChars(0xF019A));
    public static final String glyph983451 = String.valueOf(Character.toChars(0xF019B));
    public static final String glyph983452 = String.valueOf(Character.toChars(0xF019C));
    public static final String glyph983453 = String.valueOf(Character.toChars(0xF019D));
    public static final String glyph983454 = String.valueOf(Character.toChars(0xF019E));
    /**
     * The literals jump from 0xF019E (983454) to 0xF01B4 (983476), and the rest of this stretch
     * runs upward from there with small steps.
     */
    public static final String glyph983476 = String.valueOf(Character.toChars(0xF01B4));
    public static final String glyph983477 = String.valueOf(Character.toChars(0xF01B5));
    public static final String glyph983478 = String.valueOf(Character.toChars(0xF01B6));
    public static final String glyph983479 = String.valueOf(Character.toChars(0xF01B7));
    public static final String glyph983480 = String.valueOf(Character.toChars(0xF01B8));
    public static final String glyph983483 = String.valueOf(Character.toChars(0xF01BB));
    public static final String glyph983485 = String.valueOf(Character.toChars(0xF01BD));
    /**
     * 0xF01CB is 983040 + 459 = 983499. The next line resumes at 0xF01CE, and from there the list
     * runs in single steps for several dozen code points.
     */
    public static final String glyph983499 = String.valueOf(Character.toChars(0xF01CB));
    public static final String glyph983502 = String.valueOf(Character.toChars(0xF01CE));
    public static final String glyph983503 = String.valueOf(Character.toChars(0xF01CF));
    public static final String glyph983504 = String.valueOf(Character.toChars(0xF01D0));
    public static final String glyph983505 = String.valueOf(Character.toChars(0xF01D1));
    public static final String glyph983506 = String.valueOf(Character.toChars(0xF01D2));
    public static final String glyph983507 = String.valueOf(Character.toChars(0xF01D3));
    public static final String glyph983508 = String.valueOf(Character.toChars(0xF01D4));
    public static final String glyph983509 = String.valueOf(Character.toChars(0xF01D5));
    public static final String glyph983510 = String.valueOf(Character.toChars(0xF01D6));
    public static final String glyph983511 = String.valueOf(Character.toChars(0xF01D7));
    public static final String glyph983512 = String.valueOf(Character.toChars(0xF01D8));
    public static final String glyph983513 = String.valueOf(Character.toChars(0xF01D9));
    public static final String glyph983514 = String.valueOf(Character.toChars(0xF01DA));
    public static final String glyph983515 = String.valueOf(Character.toChars(0xF01DB));
    public static final String glyph983516 = String.valueOf(Character.toChars(0xF01DC));
    public static final String glyph983517 = String.valueOf(Character.toChars(0xF01DD));
    public static final String glyph983518 = String.valueOf(Character.toChars(0xF01DE));
    public static final String glyph983519 = String.valueOf(Character.toChars(0xF01DF));
    public static final String glyph983520 = String.valueOf(Character.toChars(0xF01E0));
    public static final String glyph983521 = String.valueOf(Character.toChars(0xF01E1));
    public static final String glyph983522 = String.valueOf(Character.toChars(0xF01E2));
    public static final String glyph983523 = String.valueOf(Character.toChars(0xF01E3));
    public static final String glyph983524 = String.valueOf(Character.toChars(0xF01E4));
    public static final String glyph983525 = String.valueOf(Character.toChars(0xF01E5));
    public static final String glyph983526 = String.valueOf(Character.toChars(0xF01E6));
    public static final String glyph983527 = String.valueOf(Character.toChars(0xF01E7));
    public static final String glyph983528 = String.valueOf(Character.toChars(0xF01E8));
    public static final String glyph983529 = String.valueOf(Character.toChars(0xF01E9));
    public static final String glyph983530 = String.valueOf(Character.toChars(0xF01EA));
    public static final String glyph983531 = String.valueOf(Character.toChars(0xF01EB));
    public static final String glyph983532 = String.valueOf(Character.toChars(0xF01EC));
    public static final String glyph983533 = String.valueOf(Character.toChars(0xF01ED));
    public static final String glyph983534 = String.valueOf(Character.toChars(0xF01EE));
    public static final String glyph983535 = String.valueOf(Character.toChars(0xF01EF));
    public static final String glyph983536 = String.valueOf(Character.toChars(0xF01F0));
    public static final String glyph983537 = String.valueOf(Character.toChars(0xF01F1));
    public static final String glyph983538 = String.valueOf(Character.toChars(0xF01F2));
    public static final String glyph983539 = String.valueOf(Character.toChars(0xF01F3));
    /**
     * The code points go 0xF01F3, 0xF01F5, 0xF01F6, then 0xF01F8. Each field name follows its own
     * literal rather than a running count.
     */
    public static final String glyph983541 = String.valueOf(Character.toChars(0xF01F5));
    public static final String glyph983542 = String.valueOf(Character.toChars(0xF01F6));
    public static final String glyph983544 = String.valueOf(Character.toChars(0xF01F8));
    public static final String glyph983545 = String.valueOf(Character.toChars(0xF01F9));
    public static final String glyph983546 = String.valueOf(Character.toChars(0xF01FA));
    public static final String glyph983547 = String.valueOf(Character.toChars(0xF01FB));
    public static final String glyph983548 = String.valueOf(Character.toChars(0xF01FC));
    public static final String glyph983549 = String.valueOf(Character.toChars(0xF01FD));
    public static final String glyph983550 = String.valueOf(Character.toChars(0xF01FE));
    public static final String glyph983551 = String.valueOf(Character.toChars(0xF01FF));
    public static final String glyph983552 = String.valueOf(Character.toChars(0xF0200));
    public static final String glyph983553 = String.valueOf(Character.toChars(0xF0201));
    public static final String glyph983554 = String.valueOf(Character.toChars(0xF0202));
    public static final String glyph983555 = String.valueOf(Character.toChars(0xF0203));
    public static final String glyph983556 = String.valueOf(Character.toChars(0xF0204));
    public static final String glyph983557 = String.valueOf(Character.toChars(0xF0205));
    public static final String glyph983558 = String.valueOf(Character.toChars(0xF0206));
    public static final String glyph983559 = String.valueOf(Character.toChars(0xF0207));
    /**
     * From 0xF0207 the list continues at 0xF020A (983562) and climbs to 0xF0213. 0xF0214 is
     * declared later, just before the final group.
     */
    public static final String glyph983562 = String.valueOf(Character.toChars(0xF020A));
    public static final String glyph983563 = String.valueOf(Character.toChars(0xF020B));
    public static final String glyph983564 = String.valueOf(Character.toChars(0xF020C));
    public static final String glyph983565 = String.valueOf(Character.toChars(0xF020D));
    public static final String glyph983566 = String.valueOf(Character.toChars(0xF020E));
    public static final String glyph983567 = String.valueOf(Character.toChars(0xF020F));
    public static final String glyph983568 = String.valueOf(Character.toChars(0xF0210));
    public static final String glyph983569 = String.valueOf(Character.toChars(0xF0211));
    public static final String glyph983570 = String.valueOf(Character.toChars(0xF0212));
    public static final String glyph983571 = String.valueOf(Character.toChars(0xF0213));
    /**
     * 0xF0239 is 983040 + 569 = 983609. It stands alone before the next run, which starts at
     * 0xF02F8.
     */
    public static final String glyph983609 = String.valueOf(Character.toChars(0xF0239));
    /**
     * 0xF02F8 (983800) through 0xF0301 (983809) follow one by one. 0xF0302, 0xF0303, 0xF0306 and
     * 0xF0307 are declared in the last group instead of here.
     */
    public static final String glyph983800 = String.valueOf(Character.toChars(0xF02F8));
    public static final String glyph983801 = String.valueOf(Character.toChars(0xF02F9));
    public static final String glyph983802 = String.valueOf(Character.toChars(0xF02FA));
    public static final String glyph983803 = String.valueOf(Character.toChars(0xF02FB));
    public static final String glyph983804 = String.valueOf(Character.toChars(0xF02FC));
    public static final String glyph983805 = String.valueOf(Character.toChars(0xF02FD));
    public static final String glyph983806 = String.valueOf(Character.toChars(0xF02FE));
    public static final String glyph983807 = String.valueOf(Character.toChars(0xF02FF));
    public static final String glyph983808 = String.valueOf(Character.toChars(0xF0300));
    public static final String glyph983809 = String.valueOf(Character.toChars(0xF0301));
    /**
     * The list skips from 0xF0301 to 0xF0304 here and from 0xF0305 to 0xF0308 on the next step.
     * The four code points passed over have their fields in the final group.
     */
    public static final String glyph983812 = String.valueOf(Character.toChars(0xF0304));
    public static final String glyph983813 = String.valueOf(Character.toChars(0xF0305));
    public static final String glyph983816 = String.valueOf(Character.toChars(0xF0308));
    public static final String glyph983817 = String.valueOf(Character.toChars(0xF0309));
    public static final String glyph983818 = String.valueOf(Character.toChars(0xF030A));
    public static final String glyph983819 = String.valueOf(Character.toChars(0xF030B));
    public static final String glyph983820 = String.valueOf(Character.toChars(0xF030C));
    public static final String glyph983821 = String.valueOf(Character.toChars(0xF030D));
    public static final String glyph983822 = String.valueOf(Character.toChars(0xF030E));
    public static final String glyph983823 = String.valueOf(Character.toChars(0xF030F));
    public static final String glyph983824 = String.valueOf(Character.toChars(0xF0310));
    public static final String glyph983825 = String.valueOf(Character.toChars(0xF0311));
    public static final String glyph983826 = String.valueOf(Character.toChars(0xF0312));
    /**
     * 0xF0360 (983904) and the 0xF036F..0xF0376 run that follows sit between the 0xF0312 stretch
     * above and the 0xF03A9 run below.
     */
    public static final String glyph983904 = String.valueOf(Character.toChars(0xF0360));
    public static final String glyph983919 = String.valueOf(Character.toChars(0xF036F));
    public static final String glyph983920 = String.valueOf(Character.toChars(0xF0370));
    public static final String glyph983921 = String.valueOf(Character.toChars(0xF0371));
    public static final String glyph983922 = String.valueOf(Character.toChars(0xF0372));
    public static final String glyph983923 = String.valueOf(Character.toChars(0xF0373));
    public static final String glyph983924 = String.valueOf(Character.toChars(0xF0374));
    public static final String glyph983925 = String.valueOf(Character.toChars(0xF0375));
    public static final String glyph983926 = String.valueOf(Character.toChars(0xF0376));
    /**
     * This picks up directly after 0xF03A8, which was declared earlier between 0xF00AF and
     * 0xF00C6, and runs to 0xF03BD (983997).
     */
    public static final String glyph983977 = String.valueOf(Character.toChars(0xF03A9));
    public static final String glyph983978 = String.valueOf(Character.toChars(0xF03AA));
    public static final String glyph983979 = String.valueOf(Character.toChars(0xF03AB));
    public static final String glyph983980 = String.valueOf(Character.toChars(0xF03AC));
    public static final String glyph983981 = String.valueOf(Character.toChars(0xF03AD));
    public static final String glyph983982 = String.valueOf(Character.toChars(0xF03AE));
    public static final String glyph983983 = String.valueOf(Character.toChars(0xF03AF));
    public static final String glyph983984 = String.valueOf(Character.toChars(0xF03B0));
    public static final String glyph983985 = String.valueOf(Character.toChars(0xF03B1));
    public static final String glyph983986 = String.valueOf(Character.toChars(0xF03B2));
    public static final String glyph983987 = String.valueOf(Character.toChars(0xF03B3));
    public static final String glyph983988 = String.valueOf(Character.toChars(0xF03B4));
    public static final String glyph983989 = String.valueOf(Character.toChars(0xF03B5));
    public static final String glyph983990 = String.valueOf(Character.toChars(0xF03B6));
    public static final String glyph983991 = String.valueOf(Character.toChars(0xF03B7));
    public static final String glyph983992 = String.valueOf(Character.toChars(0xF03B8));
    public static final String glyph983993 = String.valueOf(Character.toChars(0xF03B9));
    public static final String glyph983994 = String.valueOf(Character.toChars(0xF03BA));
    public static final String glyph983995 = String.valueOf(Character.toChars(0xF03BB));
    public static final String glyph983996 = String.valueOf(Character.toChars(0xF03BC));
    public static final String glyph983997 = String.valueOf(Character.toChars(0xF03BD));
    /**
     * 0xF00B0 (983216) through 0xF00C4 (983236) fill most of the range that the earlier block
     * passed over between 0xF00AF and 0xF00C6.
     */
    public static final String glyph983216 = String.valueOf(Character.toChars(0xF00B0));
    public static final String glyph983217 = String.valueOf(Character.toChars(0xF00B1));
    public static final String glyph983218 = String.valueOf(Character.toChars(0xF00B2));
    public static final String glyph983219 = String.valueOf(Character.toChars(0xF00B3));
    public static final String glyph983220 = String.valueOf(Character.toChars(0xF00B4));
    public static final String glyph983221 = String.valueOf(Character.toChars(0xF00B5));
    public static final String glyph983222 = String.valueOf(Character.toChars(0xF00B6));
    public static final String glyph983223 = String.valueOf(Character.toChars(0xF00B7));
    public static final String glyph983224 = String.valueOf(Character.toChars(0xF00B8));
    public static final String glyph983225 = String.valueOf(Character.toChars(0xF00B9));
    public static final String glyph983226 = String.valueOf(Character.toChars(0xF00BA));
    public static final String glyph983227 = String.valueOf(Character.toChars(0xF00BB));
    public static final String glyph983228 = String.valueOf(Character.toChars(0xF00BC));
    public static final String glyph983229 = String.valueOf(Character.toChars(0xF00BD));
    public static final String glyph983230 = String.valueOf(Character.toChars(0xF00BE));
    public static final String glyph983231 = String.valueOf(Character.toChars(0xF00BF));
    public static final String glyph983232 = String.valueOf(Character.toChars(0xF00C0));
    public static final String glyph983233 = String.valueOf(Character.toChars(0xF00C1));
    public static final String glyph983234 = String.valueOf(Character.toChars(0xF00C2));
    public static final String glyph983235 = String.valueOf(Character.toChars(0xF00C3));
    public static final String glyph983236 = String.valueOf(Character.toChars(0xF00C4));
    /**
     * These five lines fill scattered single positions: 0xF014B, 0xF015B, 0xF015D and 0xF0160 from
     * the 0xF01xx stretches above, and 0xF0214 after the 0xF0213 run.
     */
    public static final String glyph983371 = String.valueOf(Character.toChars(0xF014B));
    public static final String glyph983387 = String.valueOf(Character.toChars(0xF015B));
    public static final String glyph983389 = String.valueOf(Character.toChars(0xF015D));
    public static final String glyph983392 = String.valueOf(Character.toChars(0xF0160));
    public static final String glyph983572 = String.valueOf(Character.toChars(0xF0214));

    /**
     * The final group holds 0xF0302 and 0xF0303, then 0xF0306 and 0xF0307, which the 0xF02F8 run
     * stepped over, followed by more 0xF014x values.
     */
    public static final String glyph983810 = String.valueOf(Character.toChars(0xF0302));
    public static final String glyph983811 = String.valueOf(Character.toChars(0xF0303));
    public static final String glyph983814 = String.valueOf(Character.toChars(0xF0306));
    public static final String glyph983815 = String.valueOf(Character.toChars(0xF0307));
    /**
     * 0xF0143..0xF0145 and 0xF0148..0xF0149 complete the positions around 0xF0141, 0xF0142,
     * 0xF0146 and 0xF0147 that were declared in the main run.
     */
    public static final String glyph983363 = String.valueOf(Character.toChars(0xF0143));
    public static final String glyph983364 = String.valueOf(Character.toChars(0xF0144));
    public static final String glyph983365 = String.valueOf(Character.toChars(0xF0145));
    public static final String glyph983368 = String.valueOf(Character.toChars(0xF0148));
    public static final String glyph983369 = String.valueOf(Character.toChars(0xF0149));
    /**
     * 0xF0325 is 983040 + 805 = 983845. It begins a short run through 0xF0329, after which the
     * list steps to 0xF032F..0xF0331 to end the glyph table.
     */
    public static final String glyph983845 = String.valueOf(Character.toChars(0xF0325));
    public static final String glyph983846 = String.valueOf(Character.toChars(0xF0326));
    public static final String glyph983847 = String.valueOf(Character.toChars(0xF0327));
    public static final String glyph983848 = String.valueOf(Character.toChars(0xF0328));
    public static final String glyph983849 = String.valueOf(Character.toChars(0xF0329));
    public static final String glyph983855 = String.valueOf(Character.toChars(0xF032F));
    public static final String glyph983856 = String.valueOf(Character.toChars(0xF0330));
    public static final String glyph983857 = String.valueOf(Character.toChars(0xF0331));

    private static final Map scaleCache = new HashMap();
    private static boolean initialized = false;

    /**
     * Produces a scale value, not a weight; getFontWeight feeds this result through
     * mapScaleToWeight. Every path returns an int. Parse failures are caught and give 50. A null
     * config throws at the first field read, before the try block, and that exception propagates.
     */
    public static int getFontScale(Configuration config) {
        // fontWeightAdjustment is read straight off the Android Configuration. Any positive value,
        // however large, is returned unchanged as the scale. mapScaleToWeight later clamps
        // anything above 100 to 500.
        int weight = config.fontWeightAdjustment;
        // Zero or a negative adjustment does not return here. It falls through to the text search
        // below.
        if (weight > 0) {
            return weight;
        }

        // The key is found by a plain substring search over Configuration.toString(), so it must
        // appear literally, and the full text is rebuilt on every call. For text ending in
        // key_var_font_scale=70}, the method returns 70.
        String configStr = config.toString();
        // This literal is 19 characters long, so the number starts 19 characters after the index
        // where the match begins.
        String keyVarFontScale = "key_var_font_scale=";
        int index = configStr.indexOf(keyVarFontScale);
        // indexOf returns -1 when the key is absent, and the fallback of 50 then maps to a weight
        // of 330.
        if (index == -1) {
            return 50; // 默认值
        }

        // The try covers the brace search, the substring and the parse. Any exception thrown
        // there, including NumberFormatException, is turned into the fallback of 50.
        try {
            // The search for the closing brace starts just past the key, so braces earlier in the
            // text are ignored. Everything up to the next brace becomes the value. With
            // key_var_font_scale=70 x=1} the value text is "70 x=1", which fails to parse and
            // yields 50.
            int endIndex = configStr.indexOf("}", index + keyVarFontScale.length());
            // If no closing brace follows the key, the method returns 50 without trying to parse.
            if (endIndex == -1) {
                return 50;
            }

            // The start index is inclusive and the end index is exclusive. When the brace comes
            // right after the equals sign, the result is an empty string, which parseInt rejects,
            // so the method returns 50.
            String scaleStr = configStr.substring(
                    index + keyVarFontScale.length(),
                    endIndex
            );
            // parseInt accepts a leading sign, so "-5" returns -5, which mapScaleToWeight turns
            // into 250. Digits outside the int range throw and are caught, giving 50.
            return Integer.parseInt(scaleStr);
        } catch (Exception e) {
            return 50; // 异常时返回默认值
        }
    }

    /**
     * Composes the two steps: for a config with no positive adjustment and no key, the scale is 50
     * and the result is 330. For key_var_font_scale=100} the result is 500.
     */
    public static int getFontWeight(Configuration config) {
        return mapScaleToWeight(getFontScale(config));
    }

    /**
     * A pure function from an int scale to a weight between 250 and 500. The mapping never
     * decreases as the scale rises, and the two line segments join at 50. Scale 0 gives 250 and
     * scale 100 gives 500, the same values the clamps return, so there is no jump at either end.
     */
    public static int mapScaleToWeight(int scale) {
        float weight;
        float base;

        // Negative scales are clamped to the lowest weight, the same value that scale 0 produces
        // through the formula below.
        if (scale < 0) {
            return 250;
        }

        // Scales above 100 are clamped to the top weight, matching what scale 100 gives through
        // the upper formula.
        if (scale > 100) {
            return 500;
        }

        // Scale 50 returns 330 directly. Both formulas below also reach 330 at 50, so the result
        // stays continuous.
        if (scale == 50) {
            return 330;
        }

        // below 50 maps onto 250..330, above 50 onto 330..500
        if (scale < 50) {
            // Float arithmetic keeps the fraction until the final cast: each step adds 1.6. Scale
            // 25 gives 25 * 80 / 50 = 40.0, and scale 3 gives 4.8.
            weight = scale * 1.0F * 80.0F / 50.0F;
            // The lower segment starts at 250, so scale 25 gives 40 + 250 = 290 and scale 0 gives
            // exactly 250.
            base = 250.0F;
        } else {
            // Each step above 50 adds 3.4. Scale 75 gives 25 * 170 / 50 = 85.0, and scale 51 gives
            // 3.4.
            weight = (scale - 50) * 1.0F * 170.0F / 50.0F;
            // The upper segment starts at 330, so scale 75 gives 85 + 330 = 415 and scale 100
            // gives 170 + 330 = 500.
            base = 330.0F;
        }

        // The int cast truncates toward zero, and the sum is always positive here, so the fraction
        // is simply dropped. Scale 49 gives 78.4 + 250 = 328.4, which becomes 328, and scale 51
        // gives 333.4, which becomes 333.
        return (int) (weight + base);
    }
}
