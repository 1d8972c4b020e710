// Stand-in for the interface the data binding compiler generates into each app (not in any library): an app whose binding adapters are all static gets it empty.
package androidx.databinding;

public interface DataBindingComponent {
}
