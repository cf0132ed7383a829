package solvelor;

class EntityBaseClosure19x1 implements NamedAssociationGetter<Resource> {

    final EntityBase$19 outer;

    EntityBaseClosure19x1(EntityBase$19 owner) {
        outer = owner;
    }

    public Resource get(String key) {
        return outer.base.getResource(key);
    }
}
