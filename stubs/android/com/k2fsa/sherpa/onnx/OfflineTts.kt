// Stand-in for sherpa-onnx (com.k2fsa.sherpa.onnx), which no registry here serves. The real class runs a
// native speech engine over a downloaded model; that engine can't be had here, so creating one fails,
// as it does on a device whose engine won't load, and the app speaks with the phone's own voice.
// Only the members the app calls.
package com.k2fsa.sherpa.onnx

class OfflineTtsSupertonicModelConfig(
    val durationPredictor: String = "",
    val textEncoder: String = "",
    val vectorEstimator: String = "",
    val vocoder: String = "",
    val ttsJson: String = "",
    val unicodeIndexer: String = "",
    val voiceStyle: String = "",
)

class OfflineTtsModelConfig(
    val supertonic: OfflineTtsSupertonicModelConfig = OfflineTtsSupertonicModelConfig(),
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
)

class OfflineTtsConfig(val model: OfflineTtsModelConfig = OfflineTtsModelConfig())

class GenerationConfig(
    val speed: Float = 1f,
    val sid: Int = 0,
    val numSteps: Int = 5,
    val extra: Map<String, String> = emptyMap(),
)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(val config: OfflineTtsConfig) {
    init {
        throw UnsatisfiedLinkError("sherpa-onnx native engine is not available in this build")
    }

    fun generateWithConfig(text: String, config: GenerationConfig): GeneratedAudio = GeneratedAudio(FloatArray(0), 0)

    fun release() {}
}
