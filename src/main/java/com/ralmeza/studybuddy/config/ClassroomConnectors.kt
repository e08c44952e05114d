package com.ralmeza.studybuddy.config

/** Factory for the Classroom connector; always returns a no-op that reports not configured. */
object ClassroomConnectors {
    fun from(config: ServiceConfig): ClassroomConnector =
        object : ClassroomConnector {
            // Callers always get NotConfigured, never Items, from this connector.
            override suspend fun pull(): ClassroomResult = ClassroomResult.NotConfigured
        }
}
