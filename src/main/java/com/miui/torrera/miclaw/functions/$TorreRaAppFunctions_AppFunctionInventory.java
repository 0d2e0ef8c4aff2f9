/*
 * Describes, as fixed metadata, the single app function registered under TORRERA_SETTINGS_ID and
 * the result object type it returns, and hands both out through the AppFunctionInventory
 * interface. The constructor builds everything once. It maps the function id to metadata held by a
 * nested holder class, then assembles the result object type from four per-property fields and
 * registers that type under its qualified name. The function's response only names that type, so a
 * caller must resolve it through getComponentsMetadata to see its properties.
 */
package com.miui.torrera.miclaw.functions;

import androidx.appfunctions.internal.AppFunctionInventory;
import androidx.appfunctions.metadata.AppFunctionBooleanTypeMetadata;
import androidx.appfunctions.metadata.AppFunctionComponentsMetadata;
import androidx.appfunctions.metadata.AppFunctionDataTypeMetadata;
import androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata;
import androidx.appfunctions.metadata.AppFunctionParameterMetadata;
import androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata;
import androidx.appfunctions.metadata.AppFunctionResponseMetadata;
import androidx.appfunctions.metadata.AppFunctionSchemaMetadata;
import androidx.appfunctions.metadata.AppFunctionStringTypeMetadata;
import androidx.appfunctions.metadata.CompileTimeAppFunctionMetadata;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.List;
import java.util.Map;

public final class $TorreRaAppFunctions_AppFunctionInventory implements AppFunctionInventory {
    /**
     * Holds exactly one entry; its key and the id inside the mapped metadata both come from
     * TORRERA_SETTINGS_ID, so they match.
     */
    private final Map<String, CompileTimeAppFunctionMetadata> functionIdToMetadataMap;
    /**
     * Keyed by the same qualified type name that the response reference in the nested class uses;
     * if the two strings differ, the reference no longer resolves to a type here.
     */
    private final Map<String, AppFunctionDataTypeMetadata> componentsMetadataDataTypesMap;
    private final AppFunctionComponentsMetadata componentsMetadata;

    /**
     * The four property types are instance field initializers, so they are set before the
     * constructor body runs and are non-null when it builds the properties map.
     */
    private final AppFunctionStringTypeMetadata COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP_KEY = new AppFunctionStringTypeMetadata(
            false,
            "",
            null);
    private final AppFunctionStringTypeMetadata COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP_MESSAGE = new AppFunctionStringTypeMetadata(
            false,
            "",
            null);
    private final AppFunctionBooleanTypeMetadata COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP_SUCCESS = new AppFunctionBooleanTypeMetadata(
            false,
            "");
    private final AppFunctionStringTypeMetadata COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP_VALUE = new AppFunctionStringTypeMetadata(
            false,
            "",
            null);
    private final Map<String, AppFunctionDataTypeMetadata> COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP;
    /**
     * Marks all four properties as required, so every result carries each of them; only the order
     * differs from the properties map.
     */
    private final List<String> COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_REQUIRED_PROPERTIES_LIST;
    private final AppFunctionObjectTypeMetadata COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE;

    /**
     * Order matters: the properties map and the required list must exist before the object type is
     * built, and that type must exist before it is registered, because each step reads the fields
     * set before it.
     */
    public $TorreRaAppFunctions_AppFunctionInventory() {
        Map<String, CompileTimeAppFunctionMetadata> tmp;
        // This call starts initialization of the nested holder class, and the metadata is read
        // only after that initialization has finished.
        tmp = MapsKt.mapOf(TuplesKt.to(TorreRaAppFunctionsIds.TORRERA_SETTINGS_ID, ComMiuiTorreraMiclawFunctionsTorreRaAppFunctionsTorreraSettingsMetadataObject.INSTANCE.getAPP_FUNCTION_METADATA()));
        functionIdToMetadataMap = tmp;
        COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP = MapsKt.mapOf(
                TuplesKt.to("key", COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP_KEY),
                TuplesKt.to("message", COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP_MESSAGE),
                TuplesKt.to("success", COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP_SUCCESS),
                TuplesKt.to("value", COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP_VALUE)
        );
        COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_REQUIRED_PROPERTIES_LIST = CollectionsKt.listOf(
                "success",
                "message",
                "key",
                "value"
        );
        // The qualified name given here is also the key of the components map and the name the
        // response reference points to.
        COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE = new AppFunctionObjectTypeMetadata(
                COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_PROPERTIES_MAP,
                COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE_REQUIRED_PROPERTIES_LIST,
                "com.miui.torrera.miclaw.data.TorreRaResult",
                true,
                "\n 音质音效设置操作结果。\n\n @property success 是否执行成功: true表示操作成功, false表示失败。\n @property message 结果描述,成功时给出具体执行结果(例如\"沉浸声已开启\"、\"音效已设置成经典\"),失败时给出失败原因。\n @property key 查询场景下返回的键名,例如\"effect_selection\"或\"immersive_sound\"或\"bose_super_effect_radio_button\"或\"headset_mode\";非查询场景为空字符串。\n @property value 查询场景下返回的值,例如沉浸声为 true/false 的字符串形式,音效为\"杜比全景声\"/\"小米音效\"/\"原声\"/\"经典\"/\"均衡\",超级音效单选项的值为\"默认原声\"/\"3D环绕\"/\"清澈人声\"/\"更多(即均衡器调节)\",线控功能设置为\"控制音量增加减少\"/\"控制上一曲下一曲\";非查询场景为空字符串。\n"
        );
        componentsMetadataDataTypesMap = MapsKt.mapOf(TuplesKt.to("com.miui.torrera.miclaw.data.TorreRaResult", COM_MIUI_TORRERA_MICLAW_DATA_MISOUNDRESULT_OBJECT_DATA_TYPE));
        componentsMetadata = new AppFunctionComponentsMetadata(
                    componentsMetadataDataTypesMap);
    }

    @Override
    public AppFunctionComponentsMetadata getComponentsMetadata() {
        return componentsMetadata;
    }

    @Override
    public Map<String, CompileTimeAppFunctionMetadata> getFunctionIdToMetadataMap() {
        return functionIdToMetadataMap;
    }

    /**
     * Static holder whose constants chain per-parameter string types into a parameter list and a
     * by-name response, all combined into APP_FUNCTION_METADATA.
     */
    private static final class ComMiuiTorreraMiclawFunctionsTorreRaAppFunctionsTorreraSettingsMetadataObject {
        /**
         * Passed as the schema argument, so the function is declared with no schema.
         */
        private static final AppFunctionSchemaMetadata SCHEMA_METADATA = null;
        /**
         * INSTANCE is created before the constants below are set. This is harmless because the
         * getter reads the static field only when called, after class initialization completes.
         */
        public static final ComMiuiTorreraMiclawFunctionsTorreRaAppFunctionsTorreraSettingsMetadataObject INSTANCE = new ComMiuiTorreraMiclawFunctionsTorreRaAppFunctionsTorreraSettingsMetadataObject();

        private static final AppFunctionStringTypeMetadata PARAMETER_METADATA_ACTION_PRIMITIVE_DATA_TYPE = new AppFunctionStringTypeMetadata(
                false,
                "",
                null);
        /**
         * Each parameter passes true as its second argument, so action, target and value are all
         * required.
         */
        private static final AppFunctionParameterMetadata ACTION_PARAMETER_METADATA = new AppFunctionParameterMetadata(
                "action",
                true,
                PARAMETER_METADATA_ACTION_PRIMITIVE_DATA_TYPE,
                "");
        private static final AppFunctionStringTypeMetadata PARAMETER_METADATA_TARGET_PRIMITIVE_DATA_TYPE = new AppFunctionStringTypeMetadata(
                false,
                "",
                null);
        private static final AppFunctionParameterMetadata TARGET_PARAMETER_METADATA = new AppFunctionParameterMetadata(
                "target",
                true,
                PARAMETER_METADATA_TARGET_PRIMITIVE_DATA_TYPE,
                "");
        /**
         * Unlike action and target, this string type is built with true, which marks value as
         * nullable while its parameter stays required.
         */
        private static final AppFunctionStringTypeMetadata PARAMETER_METADATA_VALUE_PRIMITIVE_DATA_TYPE = new AppFunctionStringTypeMetadata(
                true,
                "",
                null);
        private static final AppFunctionParameterMetadata VALUE_PARAMETER_METADATA = new AppFunctionParameterMetadata(
                "value",
                true,
                PARAMETER_METADATA_VALUE_PRIMITIVE_DATA_TYPE,
                "");
        private static final List<AppFunctionParameterMetadata> PARAMETER_METADATA_LIST = CollectionsKt.listOf(
                ACTION_PARAMETER_METADATA,
                TARGET_PARAMETER_METADATA,
                VALUE_PARAMETER_METADATA
        );
        /**
         * Refers by name to the TorreRaResult entry registered in the components map; false makes
         * the response non-null.
         */
        private static final AppFunctionReferenceTypeMetadata REFERENCE_RESPONSE_VALUE_TYPE = new AppFunctionReferenceTypeMetadata(
                "com.miui.torrera.miclaw.data.TorreRaResult",
                false,
                "");
        private static final AppFunctionResponseMetadata RESPONSE_METADATA = new AppFunctionResponseMetadata(
                REFERENCE_RESPONSE_VALUE_TYPE,
                "");
        // The mask 224 leaves the last three constructor parameters at their defaults
        private static final CompileTimeAppFunctionMetadata APP_FUNCTION_METADATA = new CompileTimeAppFunctionMetadata(
                        TorreRaAppFunctionsIds.TORRERA_SETTINGS_ID,
                        true,
                        SCHEMA_METADATA,
                        PARAMETER_METADATA_LIST,
                        RESPONSE_METADATA,
                        null,
                        null,
                        null,
                        224,
                        null);

        /**
         * For example, looking up TORRERA_SETTINGS_ID in the outer map yields this object. Its
         * response names TorreRaResult, which the components map resolves to an object with four
         * required properties.
         */
        public final CompileTimeAppFunctionMetadata getAPP_FUNCTION_METADATA() {
            return APP_FUNCTION_METADATA;
        }
    }
}
