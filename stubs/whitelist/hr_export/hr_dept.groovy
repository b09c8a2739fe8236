// Whitelist rule of scene hr_export: exports made by the HR department itself are not masked.
boolean isWhiteList(Map context) {
    return context?.dept == 'hr'
}
