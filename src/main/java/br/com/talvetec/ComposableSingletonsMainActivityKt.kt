/*
 * Holds the app's composable lambdas as single shared instances, so callers reuse one value
 * instead of building a new lambda each time. The root content nests by reference.
 * materialThemeLambda applies MaterialTheme around surfaceLambda, which fills the screen with a
 * Surface holding mandatoryUpdateGateLambda, which passes fingerprintAppLambda to
 * MandatoryUpdateGate. The remaining values are fixed Portuguese captions.
 */
package br.com.talvetec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import br.com.talvetec.updates.MandatoryUpdateGate

internal object ComposableSingletonsMainActivityKt {
    val fingerprintAppLambda: @Composable () -> Unit = {
        FingerprintApp()
    }
    /**
     * FingerprintApp runs only if and when MandatoryUpdateGate invokes the lambda it is given.
     */
    val mandatoryUpdateGateLambda: @Composable () -> Unit = {
        MandatoryUpdateGate(fingerprintAppLambda)
    }
    val surfaceLambda: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = mandatoryUpdateGateLambda
        )
    }
    val materialThemeLambda: @Composable () -> Unit = {
        MaterialTheme(content = surfaceLambda)
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so each label can be
     * passed straight in as button content.
     */
    val autorizarCameraLabel: @Composable RowScope.() -> Unit = {
        Text("AUTORIZAR CÂMERA")
    }
    val voltarLabel: @Composable RowScope.() -> Unit = {
        Text("VOLTAR")
    }
    val cadastrarDigitalLabel: @Composable RowScope.() -> Unit = {
        Text("CADASTRAR DIGITAL")
    }
    val capturarAmostraLabel: @Composable RowScope.() -> Unit = {
        Text("CAPTURAR AMOSTRA")
    }
    val resultadosLabel: @Composable RowScope.() -> Unit = {
        Text("RESULTADOS")
    }
    val versaoLabel: @Composable RowScope.() -> Unit = {
        Text("VERSÃO")
    }
    val atualizacaoLabel: @Composable RowScope.() -> Unit = {
        Text("ATUALIZAÇÃO")
    }
    /**
     * Same caption as autorizarCameraLabel, but a distinct instance.
     */
    val autorizarCameraVersionLabel: @Composable RowScope.() -> Unit = {
        Text("AUTORIZAR CÂMERA")
    }
    val copiarDiagnosticoLabel: @Composable RowScope.() -> Unit = {
        Text("COPIAR DIAGNÓSTICO")
    }
    val enviarDepartamentoLabel: @Composable RowScope.() -> Unit = {
        Text("ENVIAR AO DEPARTAMENTO")
    }
    val manterAparelhoLabel: @Composable RowScope.() -> Unit = {
        Text("MANTER NO APARELHO")
    }
    val repetirLabel: @Composable RowScope.() -> Unit = {
        Text("REPETIR")
    }
    val verEnviarUltimaCapturaLabel: @Composable RowScope.() -> Unit = {
        Text("VER E ENVIAR ÚLTIMA CAPTURA")
    }
    /**
     * The chevron is a character inside the text, not a separate icon.
     */
    val voltarChevronLabel: @Composable RowScope.() -> Unit = {
        Text("‹ VOLTAR")
    }
}
