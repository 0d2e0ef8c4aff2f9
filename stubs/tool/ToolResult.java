// Stand-in for tool.ToolResult of the MiClaw agent SDK (the vendor's AI assistant, not served
// anywhere): what a tool call hands back to the assistant, success with its text or an error with
// its reason.
package tool;

public class ToolResult {
    private final boolean success;
    private final String content;

    private ToolResult(boolean success, String content) {
        this.success = success;
        this.content = content;
    }

    public static ToolResult success(String content) {
        return new ToolResult(true, content);
    }

    public static ToolResult error(String message) {
        return new ToolResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return (success ? "success: " : "error: ") + content;
    }
}
